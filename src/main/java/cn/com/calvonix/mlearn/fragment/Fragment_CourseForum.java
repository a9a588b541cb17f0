/*
 * Course discussion tab. It lists posts through the course service's getPosts and sends new ones
 * with addPost, both through a ServiceCall posted to the course_service address. The course id for
 * both comes from the fragment's arguments. A successful post clears the input and reloads page 1.
 */
package cn.com.calvonix.mlearn.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.ServiceCall;
import cn.com.calvonix.mlearn.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 课程讨论：帖子列表（最新在前，分页）与发表新帖
 */
public class Fragment_CourseForum extends CourseFragment {

	private Context context;
	private ListView postListView;
	private EditText txtPost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application context outlives the activity, so the toasts in the asynchronous answer
		// handler still have a valid context.
		context = getActivity().getApplicationContext();
		View view = inflater.inflate(R.layout.fragment_courseforum, container, false);
		postListView = (ListView) view.findViewById(R.id.postListView);
		txtPost = (EditText) view.findViewById(R.id.txtPost);
		view.findViewById(R.id.btnPost).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = txtPost.getText().toString().trim();
				// Input that is empty after trimming is rejected with a toast and sends no
				// request.
				if (Util.isEmpty(content)) {
					Toast.makeText(context, R.string.postEmptyError, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					callService("addPost", new JSONObject().put("course_id", getCourseId())
							.put("content", content).toString());
				} catch (JSONException e) {
					KJLoger.log("addPost Exception:", e.toString());
				}
			}
		});
		return view;
	}

	@Override
	protected void show(String dataString) {
		// 帖子不在课程详情中，显示讨论页时由 refreshPosts 加载
	}

	/**
	 * 加载第 page 页帖子
	 */
	public void refreshPosts(int page) {
		callService("getPosts", "{course_id:\"" + getCourseId() + "\",page:" + page + "}");
	}

	private String getCourseId() {
		return getArguments().getString("course_id");
	}

	private void callService(final String fn, String json) {
		new ServiceCall(context) {
			@Override
			protected void onData(JSONObject answer) throws JSONException {
				if ("addPost".equals(fn)) {
					Toast.makeText(context, R.string.postOK, Toast.LENGTH_SHORT).show();
					txtPost.setText("");
					// Since the list is newest first, reloading page 1 brings the new post into
					// view.
					refreshPosts(1);
				} else {
					// Any other fn is a getPosts answer. Its data array replaces the list's
					// adapter, so only the requested page is shown and pages are not added
					// together.
					showRows(postListView, answer.getJSONArray("data"), R.layout.post_list_item,
							new String[] { "psnname", "time", "content" },
							new int[] { R.id.txtPsnname, R.id.txtPostTime, R.id.txtContent });
				}
			}
		}.post(context.getString(R.string.course_service), fn, json);
	}
}
