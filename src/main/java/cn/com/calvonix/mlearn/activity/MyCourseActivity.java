/*
 * Lists the user's courses through one mycourse_service function picked by the action extra, and
 * sets the matching title.
 */
package cn.com.calvonix.mlearn.activity;

import android.widget.ListView;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * 我的课程: extra action 1 the history, 2 the favourites, none the unfinished courses.
 */
public class MyCourseActivity extends CourseListActivity {

	@BindView(idName = "txtMyCourseTitle", rid = R.id.class)
	protected TextView txtTitle;

	@BindView(idName = "coursesMoreListView", rid = R.id.class)
	protected ListView coursesListView;

	@Override
	public void setRootView() {
		setContentView(R.layout.my_course_layout);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		int action = getIntent().getIntExtra("action", 0);
		// Action 1 gives getHistory, 2 gives getFavorites, and any other value, including the
		// default 0, gives getUnfinished; the title follows the same test.
		String fn = action == 1 ? "getHistory" : action == 2 ? "getFavorites" : "getUnfinished";
		txtTitle.setText(action == 1 ? R.string.msHistory : action == 2 ? R.string.msFavorite : R.string.msUnfinished);
		loadCourses(coursesListView, getResources().getString(R.string.mycourse_service), fn, null);
	}

	/**
	 * Picks the shape by type: an array is used as is, and an object must carry a courses array or
	 * getJSONArray throws.
	 */
	@Override
	protected JSONArray rows(Object data) throws JSONException {
		// getUnfinished answers {courses:[...]}, history and favourites the list itself
		return data instanceof JSONArray ? (JSONArray) data : ((JSONObject) data).getJSONArray("courses");
	}
}
