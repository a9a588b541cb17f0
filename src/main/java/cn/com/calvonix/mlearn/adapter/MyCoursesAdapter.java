/*
 * Binds course rows with a title, a cover image and, when the row layout has one, a completion
 * percent. Subclasses pass their own row layout through the protected constructor and share this
 * binding.
 */
package cn.com.calvonix.mlearn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.ImageLoaderUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页课程行：封面、标题，我的课程另有完成百分比。推荐课程与自定义模块用同一行（recommends_item）。
 */
public class MyCoursesAdapter extends JSONArrayAdapter {

	public MyCoursesAdapter(Context context, JSONArray data) {
		this(context, data, R.layout.mycourses_item);
	}

	protected MyCoursesAdapter(Context context, JSONArray data, int layoutId) {
		super(context, data, layoutId);
	}

	@Override
	protected void bind(View row, int position, JSONObject course) {
		setText(row, R.id.m_course_title, course.optString("title"));
		ImageLoaderUtils.loadImage(course.optString("image_src"), (ImageView) row.findViewById(R.id.m_course_icon));
		TextView percent = (TextView) row.findViewById(R.id.m_completion_percent);
		// A layout without this view returns null from findViewById, and the percent is skipped.
		// Example: percent 40 shows "40%".
		if (percent != null) {
			percent.setText(course.optString("percent") + "%");
		}
	}
}
