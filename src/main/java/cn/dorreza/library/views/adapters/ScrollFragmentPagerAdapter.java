/*
 * Supplies pager pages from a list of `ScrollAbleFragment` and their tab titles, matched by index.
 * The page count comes from the fragment list, so the title list needs at least as many entries as
 * there are fragments.
 */
package cn.dorreza.library.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.dorreza.library.views.controls.ScrollAbleFragment;

import java.util.List;

public class ScrollFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<ScrollAbleFragment> fragments;
	private List<String> titles;

	public ScrollFragmentPagerAdapter(FragmentManager fm, List<ScrollAbleFragment> fragmentList, List<String> titleList) {
		super(fm);
		this.fragments = fragmentList;
		this.titles = titleList;
	}
	@Override
	public Fragment getItem(int index) {
			return fragments.get(index);
	}

	@Override
	public int getCount() {
	  return fragments.size();	
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
			// The title list must have an entry at every index that has a fragment, or `get`
			// throws.
			return titles.get(position);
	}
}
