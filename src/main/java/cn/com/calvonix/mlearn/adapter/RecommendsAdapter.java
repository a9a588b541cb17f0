/*
 * Recommended-course rows: the my-courses binding applied to the recommends_item row layout.
 */
package cn.com.calvonix.mlearn.adapter;

import android.content.Context;

import cn.com.calvonix.mlearn.R;

import org.json.JSONArray;

/**
 * 推荐课程行：封面与标题。
 */
public class RecommendsAdapter extends MyCoursesAdapter {

	public RecommendsAdapter(Context context, JSONArray data) {
		super(context, data, R.layout.recommends_item);
	}
}
