package cn.com.calvonix.mlearn.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 课程讨论：帖子列表（最新在前，分页）与发表新帖
 */
public class Fragment_CourseForum extends CourseFragment {

	private Context context;
	private SharedPreferences settings;
	private KJHttp kjh = new KJHttp();
	private ListView postListView;
	private EditText txtPost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.fragment_courseforum, container, false);
		postListView = (ListView) view.findViewById(R.id.postListView);
		txtPost = (EditText) view.findViewById(R.id.txtPost);
		view.findViewById(R.id.btnPost).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = txtPost.getText().toString().trim();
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
	public void onDataAvailable(String dataString) {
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
		HttpParams params = new HttpParams();
		params.putHeaders("ck", settings.getString("ck", null));
		params.putHeaders("svc", context.getString(R.string.course_service));
		params.putHeaders("fn", fn);
		params.putJsonParams(json);
		kjh.jsonPost(settings.getString("protocol_host", null) + context.getString(R.string.service_url), params,
				false, new HttpCallBack() {
					@Override
					public void onSuccess(String resultStr) {
						super.onSuccess(resultStr);
						try {
							JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
							if (obj.optInt("status", 0) != 1) {
								Toast.makeText(context, obj.optString("msg"), Toast.LENGTH_SHORT).show();
							} else if ("addPost".equals(fn)) {
								Toast.makeText(context, R.string.postOK, Toast.LENGTH_SHORT).show();
								txtPost.setText("");
								refreshPosts(1);
							} else {
								showRows(postListView, obj.getJSONArray("data"), R.layout.post_list_item,
										new String[] { "psnname", "time", "content" },
										new int[] { R.id.txtPsnname, R.id.txtPostTime, R.id.txtContent });
							}
						} catch (JSONException e) {
							KJLoger.log("Fragment_CourseForum Exception:", e.toString());
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					}
				});
	}
}
