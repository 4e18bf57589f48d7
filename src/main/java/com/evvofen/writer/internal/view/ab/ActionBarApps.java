/*
 * Keeps an ordered list of action-bar apps. Each app has a title, either an icon resource id or a
 * drawable, and a list of actions. Each action holds an icon, a title, an intent, an
 * extra-required flag and an optional custom action. Lookups match titles ignoring case and return
 * null on a miss. Removal and replacement match titles exactly and report a miss as -1 or false.
 */
package com.evvofen.writer.internal.view.ab;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.evvofen.writer.internal.utils.Utils;

import java.util.List;
import java.util.Vector;

public class ActionBarApps {
    public List<ActionBarApp> actionBarAppsList;

    public static class ActionBarApp {
        String title = "GingerApp";
        /**
         * Stays -1 when the drawable constructor is used, and iconDrawable stays null with the id
         * constructor, so each instance sets only one of the two icon fields.
         */
        int iconId = -1;
        Drawable iconDrawable;
        List<AppAction> actionsList;

        public ActionBarApp(final String title, final int iconId, final List<AppAction> actionList) {
            this.title = title;
            this.iconId = iconId;
            this.actionsList = actionList;
        }

        public ActionBarApp(final String title, final Drawable iconDrawable, final List<AppAction> actionList) {
            this.title = title;
            this.iconDrawable = iconDrawable;
            this.actionsList = actionList;
        }
    }

    public static class AppAction {
        boolean requireExtra;
        int iconId;
        String title;
        AppCustomAction appCustomAction;
        Intent intent;

        public AppAction(final int iconId, final String title, final Intent theIntent, final boolean requireExtra, final AppCustomAction theAction) {
            this.iconId = iconId;
            this.title = title;
            this.intent = theIntent;
            this.requireExtra = requireExtra;
            this.appCustomAction = theAction;
        }
    }

    public ActionBarApps() {
        actionBarAppsList = new Vector<ActionBarApp>();
    }

    /**
     * Returns the first app whose title equals the given one, ignoring case. A title that
     * Utils.hasContent rejects, an empty list or no match all give null, and null entries or null
     * titles are skipped.
     */
    public ActionBarApp getActionAppByTitle(final String title) {
        if (!Utils.hasContent(title)) {
            return null;
        }

        if (actionBarAppsList == null || actionBarAppsList.size() == 0) {
            return null;
        }

        for (ActionBarApp app : actionBarAppsList) {
            if (app != null && app.title != null && app.title.equalsIgnoreCase(title)) {
                return app;
            }
        }

        return null;
    }

    public ActionBarApp getActionAppByIndex(int index) {
        if (actionBarAppsList == null || actionBarAppsList.size() == 0) {
            return null;
        }

        // For a list of 3, indices 0 to 2 return an entry, while -1 or 3 return null.
        if (index >= 0 && index < actionBarAppsList.size()) {
            return actionBarAppsList.get(index);
        }

        return null;
    }

    /**
     * Removes the first exact, case-sensitive title match and returns the index it held, after
     * which later entries shift down by one; -1 means nothing was removed.
     */
    public int removeActionAppByTitle(final String title) {
        if (actionBarAppsList == null || actionBarAppsList.size() == 0) {
            return -1;
        }

        for (int i = 0; i < actionBarAppsList.size(); i++) {
            if (actionBarAppsList.get(i).title.equals(title)) {
                actionBarAppsList.remove(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the first exact title match in place, keeping its position; an empty list or no
     * match returns false and changes nothing.
     */
    public boolean updateActionApp(final String title, final ActionBarApp actionBarApp) {
        if (actionBarAppsList == null || actionBarAppsList.size() == 0) {
            return false;
        }

        for (int i = 0; i < actionBarAppsList.size(); i++) {
            if (actionBarAppsList.get(i).title.equals(title)) {
                actionBarAppsList.set(i, actionBarApp);
                return true;
            }
        }
        return false;
    }

}
