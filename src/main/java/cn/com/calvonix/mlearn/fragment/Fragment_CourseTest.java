/*
 * Course test tab. It lists test titles from the detail's tests array. A tap opens that test's url
 * in the web view screen, with the user's ck appended and the test title and a back label passed
 * along.
 */
package cn.com.calvonix.mlearn.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.activity.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 课程的测试列表，点击打开该测试页面
 */
public class Fragment_CourseTest extends CourseFragment {

	private ListView testsListView;
	/**
	 * Set by show. The click handler indexes it by row position, which matches because the rows
	 * are built from this same array.
	 */
	private JSONArray tests;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_coursetest, container, false);
		testsListView = (ListView) view.findViewById(R.id.testsListView);
		testsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				JSONObject test = tests.optJSONObject(position);
				String ck = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE)
						.getString("ck", null);
				// 测试页面凭 ck 识别用户
				String url = test.optString("url");
				// Example: "a/t" becomes "a/t?ck=K" and "a/t?id=5" becomes "a/t?id=5&ck=K", where
				// K is the stored ck.
				url += (url.indexOf("?") > 0 ? "&ck=" : "?ck=") + ck;
				Intent it = new Intent(getActivity(), WebViewActivity.class);
				it.putExtra("action_url1", url);
				it.putExtra("desc", test.optString("title"));
				it.putExtra("backText", getString(R.string.courseTest));
				startActivity(it);
			}
		});
		return view;
	}

	@Override
	protected void show(String dataString) {
		try {
			tests = new JSONObject(dataString).getJSONArray("tests");
			showRows(testsListView, tests, R.layout.coursetest_listview_item,
					new String[] { "title" }, new int[] { R.id.test_title });
		} catch (JSONException e) {
			KJLoger.log("Fragment_CourseTest Exception:", e.toString());
		}
	}
}
