/*
 * Loads one catalogue folder through getFolder and lists its sub-folders followed by its courses,
 * using the list handling of CourseListActivity.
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
 * 课程目录: the sub-folders and courses of the folder in extras folder_id and name; without
 * folder_id the top level of the catalogue.
 */
public class FolderDetailActivity extends CourseListActivity {

	@BindView(idName = "txtFolderTitle", rid = R.id.class)
	protected TextView txtFolderTitle;

	@BindView(idName = "folderCoursesListView", rid = R.id.class)
	protected ListView folderCoursesListView;

	@Override
	public void setRootView() {
		setContentView(R.layout.folder_detail_layout);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		String folderId = getIntent().getStringExtra("folder_id");
		String name = getIntent().getStringExtra("name");
		txtFolderTitle.setText(name != null ? name : getResources().getString(R.string.courseFolderTitle));
		// Without a folder_id the request carries no body. JSONObject.quote escapes the id into a
		// JSON string, so id 12 gives {folder_id:"12"}.
		String json = folderId == null ? null : "{folder_id:" + JSONObject.quote(folderId) + "}";
		loadCourses(folderCoursesListView, getResources().getString(R.string.folder_service), "getFolder", json);
	}

	@Override
	protected JSONArray rows(Object data) throws JSONException {
		// the folders first, then the courses
		JSONObject folder = (JSONObject) data;
		// The courses are appended to the folders array itself, not to a copy. Both keys must be
		// present; otherwise getJSONArray throws out of onData.
		JSONArray rows = folder.getJSONArray("folders");
		JSONArray courses = folder.getJSONArray("courses");
		for (int i = 0; i < courses.length(); i++) {
			rows.put(courses.get(i));
		}
		return rows;
	}
}
