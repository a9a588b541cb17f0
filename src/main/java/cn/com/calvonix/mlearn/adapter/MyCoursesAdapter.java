package cn.com.calvonix.mlearn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.ImageLoaderUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页课程行：封面、标题，我的课程另有完成百分比。推荐课程与自定义模块用同一行（recommends_item）。
 */
public class MyCoursesAdapter extends BaseAdapter {

	private Context context;
	private JSONArray data;
	private int layoutId;

	public MyCoursesAdapter(Context context, JSONArray data) {
		this(context, data, R.layout.mycourses_item);
	}

	protected MyCoursesAdapter(Context context, JSONArray data, int layoutId) {
		this.context = context;
		this.data = data;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {
		return data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
		JSONObject course = data.optJSONObject(position);
		((TextView) view.findViewById(R.id.m_course_title)).setText(course.optString("title"));
		ImageLoaderUtils.loadImage(course.optString("image_src"), (ImageView) view.findViewById(R.id.m_course_icon));
		TextView percent = (TextView) view.findViewById(R.id.m_completion_percent);
		if (percent != null) {
			percent.setText(course.optString("percent") + "%");
		}
		return view;
	}
}
