package cn.com.calvonix.mlearn.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.activity.CourseActivity;
import cn.com.calvonix.mlearn.activity.FolderDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJActivity;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * Rows of courses ({id,title,...,percent}) and catalogue folders ({id,name,count}) for the search,
 * my-courses and catalogue screens; a tap opens the course, or the folder in the catalogue screen.
 */
public class CourseListAdapter extends JSONArrayAdapter implements AdapterView.OnItemClickListener {

	private final KJActivity aty;

	public CourseListAdapter(KJActivity aty, JSONArray data) {
		super(aty, data, R.layout.listview_item);
		this.aty = aty;
	}

	@Override
	protected void bind(View row, int position, JSONObject item) {
		if (item.has("name")) {
			setText(row, R.id.title, item.optString("name") + " (" + item.optInt("count") + ")");
			setText(row, R.id.content, "");
		} else {
			setText(row, R.id.title, item.optString("title"));
			setText(row, R.id.content, item.optInt("percent") + "%");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition skips list headers, so the row's own object comes back
		JSONObject mOb = (JSONObject) parent.getItemAtPosition(position);
		try {
			Intent it;
			if (mOb.has("name")) {
				it = new Intent(aty, FolderDetailActivity.class);
				it.putExtra("folder_id", mOb.getString("id"));
				it.putExtra("name", mOb.getString("name"));
			} else {
				it = CourseActivity.intentFor(aty, mOb);
			}
			aty.showActivity(aty, it);
		} catch (JSONException e) {
			KJLoger.log("JSONException", e.toString());
		}
	}
}
