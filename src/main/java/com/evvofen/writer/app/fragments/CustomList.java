/*
 * A ListView that, once linked through setFavoritsFragment, makes the favorites fragment leave
 * edit mode when a touch starts while an item is being dragged.
 */
package com.evvofen.writer.app.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomList extends ListView {

    private FavoritesFragment iFavoritesFragment;

    public CustomList(Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Leave edit mode when the list is touched while an item is being dragged
        if (ev.getAction() == MotionEvent.ACTION_DOWN && iFavoritesFragment != null && iFavoritesFragment.getIsOnDraggedItem()){
            iFavoritesFragment.releaseEditMode(true);
        }
        // The touch is then passed to ListView's own handling, whether or not edit mode was
        // released.
        return super.onTouchEvent(ev);
    }

    public void setFavoritsFragment(FavoritesFragment favoritesFragment){

        this.iFavoritesFragment = favoritesFragment;
    }
}
