/*
 * Base for the course-detail tabs. Course detail JSON reaches a tab through its arguments before
 * its view exists, or through onDataAvailable afterwards, and show renders it once the view is
 * there. showRows turns a JSONArray into SimpleAdapter rows for the subclasses.
 */
package cn.com.calvonix.mlearn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.calvonix.mlearn.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程详情的一个页卡。参数 course_id 与（课程已加载时）dataString，即课程详情 JSON；之后每次新的
 * 详情由 CourseActivity 通过 onDataAvailable 传入。
 */
public abstract class CourseFragment extends Fragment {

	public void onDataAvailable(String dataString) {
		// 页卡视图尚未建立时先存入参数，建立后再显示
		if (getView() == null) {
			// The fragment must have been created with an arguments bundle. onViewCreated reads
			// the stored string back from it.
			getArguments().putString("dataString", dataString);
		} else {
			show(dataString);
		}
	}

	/** 在已建立的视图中显示课程详情 */
	protected abstract void show(String dataString);

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String dataString = getArguments().getString("dataString");
		// When no detail is stored yet, the tab stays blank until onDataAvailable delivers one.
		if (!Util.isEmpty(dataString)) {
			show(dataString);
		}
	}

	/**
	 * 在列表中显示各行 JSON：每行的 keys 依次显示在 layout 的 ids 视图中
	 */
	protected static void showRows(ListView list, JSONArray rows, int layout, String[] keys, int[] ids) {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			Map<String, String> item = new HashMap<String, String>();
			for (String key : keys) {
				// Keys and ids pair by index. optString gives "" for a missing key, so that view
				// is blank in the row.
				item.put(key, row.optString(key));
			}
			data.add(item);
		}
		list.setAdapter(new SimpleAdapter(list.getContext(), data, layout, keys, ids));
	}
}
