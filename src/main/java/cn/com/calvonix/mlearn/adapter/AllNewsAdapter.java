package cn.com.calvonix.mlearn.adapter;

import android.content.Context;
import android.view.View;

import cn.com.calvonix.mlearn.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The news list: one row per news item with its title.
 */
public class AllNewsAdapter extends JSONArrayAdapter {

	public AllNewsAdapter(Context context, JSONArray data) {
		super(context, data, R.layout.news_list_item);
	}

	@Override
	protected void bind(View row, int position, JSONObject item) {
		setText(row, R.id.news_title, item.optString("title"));
	}
}
