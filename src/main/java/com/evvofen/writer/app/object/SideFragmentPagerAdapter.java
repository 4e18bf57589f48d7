/*
 * Serves a fixed array of fragments, owned by the caller, to a ViewPager; position i maps directly
 * to iFragments[i].
 */
package com.evvofen.writer.app.object;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evvofen.writer.app.fragments.BaseFragment;

/**
 * Pages of the tablet side panel: one page per given fragment, in the given order, titled by the
 * fragment's name (the tabs take their text from these titles). Only the shown page is resumed.
 */
public class SideFragmentPagerAdapter extends FragmentPagerAdapter {

	private final BaseFragment[] iFragments;

	public SideFragmentPagerAdapter(FragmentManager aFragmentManager, BaseFragment[] aFragments) {
		// With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pages off screen are not resumed, so work
		// done in onResume, such as the pending word lookups, runs when a page is shown.
		super(aFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		iFragments = aFragments;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the same instance every time; FragmentPagerAdapter asks only when it has no
		// fragment for that position yet.
		return iFragments[position];
	}

	@Override
	public int getCount() {
		return iFragments.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return iFragments[position].getFragmentName();
	}
}
