/*
 * Searches courses by keyword and keeps every keyword searched as a suggestion under the box. Each
 * search adds the keyword to the stored set in the "history_strs" preferences. It then rebuilds
 * the suggestion adapter from that set and posts the search through loadCourses.
 */
package cn.com.calvonix.mlearn.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import cn.com.calvonix.mlearn.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * 搜索课程: the courses whose title holds the keyword; past keywords are kept in the "history_strs"
 * preferences and offered again under the box.
 */
public class SearchActivity extends CourseListActivity {

	@BindView(idName = "searchText", rid = R.id.class)
	protected AutoCompleteTextView searchText;

	@BindView(click = true, idName = "btnSearch", rid = R.id.class)
	protected Button btnSearch;

	@BindView(idName = "searchCoursesListView", rid = R.id.class)
	protected ListView searchCoursesListView;

	/**
	 * Preferences whose "history" key holds the set of past keywords.
	 */
	private SharedPreferences history;

	@Override
	public void setRootView() {
		setContentView(R.layout.search_layout);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		history = getSharedPreferences("history_strs", MODE_PRIVATE);
		// Suggestions appear after one typed character.
		searchText.setThreshold(1);
		showHistory();
	}

	private void showHistory() {
		// The adapter is rebuilt from the stored set each time; since it is a set, the suggestions
		// have no fixed order.
		searchText.setAdapter(new ArrayAdapter<String>(this, R.layout.search_history_dropdown_layout,
				new ArrayList<String>(history.getStringSet("history", new HashSet<String>()))));
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == R.id.btnSearch) {
			String keyword = searchText.getText().toString().trim();
			if (keyword.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.noSearchTextMsg, Toast.LENGTH_SHORT).show();
				return;
			}
			// The set returned by getStringSet must not be changed in place, so a copy is edited
			// and written back; a repeated keyword collapses into the existing entry.
			Set<String> keywords = new HashSet<String>(history.getStringSet("history", new HashSet<String>()));
			keywords.add(keyword);
			history.edit().putStringSet("history", keywords).commit();
			showHistory();
			// The new adapter could open the dropdown over the results, so it is closed before the
			// search runs.
			searchText.dismissDropDown();
			// quote escapes the keyword, so a"b is sent as {keyword:"a\"b"}.
			loadCourses(searchCoursesListView, getResources().getString(R.string.course_service), "search",
					"{keyword:" + JSONObject.quote(keyword) + "}");
		}
	}

	@Override
	protected JSONArray rows(Object data) {
		// The search answer's data is the array of courses itself.
		return (JSONArray) data;
	}
}
