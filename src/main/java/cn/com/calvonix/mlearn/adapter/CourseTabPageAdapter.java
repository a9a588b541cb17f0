/*
 * Serves a fixed list of course-detail tab fragments to a view pager; a page position is the list
 * index and the page count is the list size, so pages follow the list's order.
 */
package cn.com.calvonix.mlearn.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import cn.com.calvonix.mlearn.fragment.CourseFragment;

public class CourseTabPageAdapter extends FragmentPagerAdapter {

	private List<CourseFragment> fragments;

	public CourseTabPageAdapter(FragmentManager fm, List<CourseFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
