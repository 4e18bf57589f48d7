/*
 * Shows a set of child fragments as pages in a swipeable pager with a scrollable tab strip above
 * it. The constructor takes the activity and the fragment array. onCreateView inflates the layout
 * once, reusing an earlier content view if there is one, and initTabLayout puts an adapter over
 * that array and binds it to both the pager and the tabs. Selecting a tab logs tool usage, passes
 * the word at the writing cursor to synonym or dictionary pages and moves the pager, while a
 * page-change listener keeps the tab strip in step with swipes. scrollToFragment lets callers jump
 * to a page by fragment name.
 */
package com.evvofen.writer.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.evvofen.writer.R;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.object.SideFragmentPagerAdapter;
import com.evvofen.writer.bi.BIEvents;
import com.google.android.material.tabs.TabLayout;

public class SideTabLayoutFragment extends BaseFragment {

    private static final String TAG = "SideTabLayoutFragment";

    private final MainActivity activity;

    SideFragmentPagerAdapter iSideFragmentPagerAdapter;
    ViewPager iViewPager;

    /**
     * Array order sets page and tab order, and tab positions index straight into this array in
     * onTabSelected and scrollToFragment.
     */
    BaseFragment[] iFragmentsList;

    public SideTabLayoutFragment(MainActivity activity, BaseFragment[] fragmentsList) {
        super(activity);
        this.activity = activity;
        iFragmentsList = fragmentsList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If the base class still holds a content view from an earlier creation, that view is
        // returned and the adapter and tabs are not set up a second time.
        View view = reuseContentView();
        if (view != null) {
            return view;
        }

        this.iContentView = inflater.inflate(R.layout.fragment_side_tablayout, container, false);

        initTabLayout();

        return this.iContentView;
    }

    private void initTabLayout() {
        // The child fragment manager is used because the pages live inside this fragment.
        iSideFragmentPagerAdapter = new SideFragmentPagerAdapter(getChildFragmentManager(), iFragmentsList);
        iViewPager = (ViewPager) this.findViewById(R.id.side_viewpager);
        iViewPager.setAdapter(iSideFragmentPagerAdapter);

        TabLayout tabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(getResources().getColor(R.color.primary_color_disabled), getResources().getColor(R.color.primary_color));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Tabs are built from the adapter's pages, so there is one tab for each fragment in the
        // array.
        tabLayout.setTabsFromPagerAdapter(iViewPager.getAdapter());
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                BIEvents.sendAppToolsUsage(getToolName(tab.getText(), tab.getPosition()), "LandscapeMenu");

                try {
                    BaseFragment tabFragment = iFragmentsList[tab.getPosition()];

                    // Only these two page types get the word at the cursor before they are shown.
                    // An exception here is caught, so the page switch below still happens.
                    if (tabFragment instanceof SynonymsFragment || tabFragment instanceof DictionaryFragment) {
                        tabFragment.loadTextFromWritePage(getMainActivity().getWordByCurrentCursorPosition());
                    }
                } catch (Exception e) {

                }

                iViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Without this listener, swiping the pager would change the page but leave the previous
        // tab highlighted.
        TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);

        iViewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);
    }

    /**
     * Positions 0 to 3 map to fixed analytics names whatever the tab text says. For example,
     * position 2 yields WordDefinitions. Any other position falls back to the tab text.
     */
    private String getToolName(CharSequence text, int position) {
        if (position == 0) {
            return "Favorites";
        } else if (position == 1) {
            return "Translation";
        } else if (position == 2) {
            return "WordDefinitions";
        } else if (position == 3) {
            return "Synonyms";
        }

        return (String) text;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Pages are matched by getFragmentName rather than by instance. If no name matches, the pager
     * goes to index 0, and nothing moves until initTabLayout has set iViewPager.
     */
    public void scrollToFragment(BaseFragment fragment) {
        int fragmentIndex = 0;
        for (int i = 0; i < iFragmentsList.length; i++) {
            if (iFragmentsList[i].getFragmentName().equals(fragment.getFragmentName())) {
                fragmentIndex = i;
                break;
            }
        }

        if (iViewPager != null) {
            iViewPager.setCurrentItem(fragmentIndex, true);
        }
    }

    @Override
    public int getSoftInputMode() {
        // The window pans instead of resizing when the keyboard opens, and the keyboard's current
        // visibility is left as it is.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;

    }
}
