/*
 * Feeds a two-page ViewPager2: position 0 shows the synonyms fragment and any other position shows
 * the definitions fragment. Both fragments are created once in the constructor, and each receives
 * the same GingerEditText in an arguments Bundle under GINGER_EDIT_TEXT. createFragment returns
 * those same stored instances, so the getters let the host talk directly to the pages the pager
 * displays.
 */
package com.evvofen.writer.app.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evvofen.writer.app.fragments.ContextualPanelDefinitionsFragment;
import com.evvofen.writer.app.fragments.ContextualPanelSynonmsFragment;
import com.evvofen.writer.app.ui.GingerEditText;

public class ContextualPanelViewPagerAdapter extends FragmentStateAdapter {

    /**
     * Bundle key under which both fragments receive the shared GingerEditText.
     */
    public static final String GINGER_EDIT_TEXT = "GINGER_EDIT_TEXT";
    private GingerEditText gingerEditText;
    private ContextualPanelSynonmsFragment contextualPanelSynonmsFragment;
    private ContextualPanelDefinitionsFragment contextualPanelDefinitionsFragment;


    public ContextualPanelViewPagerAdapter(@NonNull FragmentActivity fragmentActivity, GingerEditText gingerEditText) {
        super(fragmentActivity);
        this.gingerEditText = gingerEditText;
        contextualPanelSynonmsFragment = new ContextualPanelSynonmsFragment();
        contextualPanelDefinitionsFragment = new ContextualPanelDefinitionsFragment();
    }

    @Override
    public Fragment createFragment(int position) {
        // Every position except 0 falls to the definitions page; with getItemCount returning 2,
        // the positions are 0 and 1.
        if (position == 0) {
            Bundle args = new Bundle();
            args.putParcelable(GINGER_EDIT_TEXT, gingerEditText);
            contextualPanelSynonmsFragment.setArguments(args);
            return contextualPanelSynonmsFragment;
        } else {
            Bundle args = new Bundle();
            args.putParcelable(GINGER_EDIT_TEXT, gingerEditText);
            contextualPanelDefinitionsFragment.setArguments(args);
            return contextualPanelDefinitionsFragment;
        }
    }

    public ContextualPanelSynonmsFragment getSynonmsFragment() {
        return contextualPanelSynonmsFragment;
    }

    public ContextualPanelDefinitionsFragment getDefinitionsFragment() {
        return contextualPanelDefinitionsFragment;
    }

    @Override
    public int getItemCount() {
        // Must stay in step with the branches in createFragment; a third page would also land on
        // the definitions fragment.
        return 2;
    }
}
