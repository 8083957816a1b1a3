/*
 * Pages through a fixed list of fragments. POSITION_NONE makes every page be rebuilt whenever the
 * data set changes.
 */
package cn.dorreza.library.views.adapters;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class ReviewPagerAdapter2 extends android.support.v4.app.FragmentStatePagerAdapter {
	
	private ArrayList<Fragment>  fragments;
	
	/**
	 * The caller's fragment list is kept by reference, so later changes to it show on the next
	 * refresh.
	 */
	public ReviewPagerAdapter2(android.support.v4.app.FragmentManager supportFragmentManager,ArrayList<Fragment> fragments)  {
			super(supportFragmentManager);
		
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
	
	@Override
	public Fragment getItem(int position) {
			
		return fragments.get(position);
	}
	
	@Override
	public int getItemPosition(Object object) {
		
		// POSITION_NONE：刷新时重新创建页面
		return -2;
	}
	

}
