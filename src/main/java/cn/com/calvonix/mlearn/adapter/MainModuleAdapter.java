/*
 * Rows for the home page's custom modules, bound exactly like recommended-course rows.
 */
package cn.com.calvonix.mlearn.adapter;

import android.content.Context;

import org.json.JSONArray;

/**
 * 首页自定义模块的课程行，与推荐课程相同。
 */
public class MainModuleAdapter extends RecommendsAdapter {

	public MainModuleAdapter(Context context, JSONArray data) {
		super(context, data);
	}
}
