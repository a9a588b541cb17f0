package cn.com.calvonix.mlearn.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.adapter.CourseListAdapter;
import cn.com.calvonix.mlearn.utils.ServiceCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * Base of the screens that list courses from a service call (search, my courses, catalogue).
 */
public abstract class CourseListActivity extends AbstractActivity {

	@BindView(click = true, idName = "btnBack", rid = R.id.class)
	protected Button btnBack;

	/** The rows to list from the answer's data. */
	protected abstract JSONArray rows(Object data) throws JSONException;

	/** Calls fn of svc and lists the rows of its answer in list; none: the no-data notice. */
	protected void loadCourses(final ListView list, String svc, String fn, String json) {
		new ServiceCall(this) {
			@Override
			protected void onData(JSONObject answer) throws JSONException {
				JSONArray data = rows(answer.get("data"));
				CourseListAdapter adapter = new CourseListAdapter(CourseListActivity.this, data);
				list.setAdapter(adapter);
				list.setOnItemClickListener(adapter);
				if (data.length() == 0) {
					onNoData();
				} else {
					clearNodataToast();
				}
			}

			@Override
			protected void onNoData() {
				toastNodata(getResources().getString(R.string.nodata));
			}
		}.post(svc, fn, json);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}
}
