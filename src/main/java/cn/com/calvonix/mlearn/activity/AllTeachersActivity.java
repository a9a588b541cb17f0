/*
 * Shows all teachers as tiles in a FlowLayout and opens a tapped teacher's url in WebViewActivity.
 * initData prepares the KJHttp client, cache time, ck and protocol_host in the same way as the
 * news list. initWidget then makes a single getAllTeachers request; there is no pull-to-refresh,
 * so the tiles load once per creation. On success each array entry becomes an inflated
 * teacher_item view that carries its JSON object as its tag. OnTeacherItemClickListener reads that
 * tag back to build the intent.
 */
package cn.com.calvonix.mlearn.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.layout.FlowLayout;
import cn.com.calvonix.mlearn.utils.CatcheHelper;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.ImageLoaderUtils;
import cn.com.calvonix.mlearn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;

/**
 * 课程明星列表
 *
 */
public class AllTeachersActivity extends AbstractActivity {

	@BindView(click = true, idName = "btnBack", rid = R.id.class)
	protected Button btnBack;

	protected KJHttp kjh;
	protected SharedPreferences settings;
	protected String ck;
	protected String protocol_host;

	/**
	 * Bound with click enabled, but widgetClick reacts only to btnBack, so a click on the layout
	 * itself does nothing there; each tile has its own listener.
	 */
	@BindView(click = true, idName = "teachersList", rid = R.id.class)
	protected FlowLayout flowLayout;

	@Override
	public void setRootView() {
		setContentView(R.layout.all_teachers_layout);
	}

	@Override
	public void initData() {
		super.initData();
		HttpConfig config = new HttpConfig();
		int hour = StringUtils.toInt(StringUtils.getDataTime("HH"), 0);
		// Same rule as the news list: 100 for hours 13 to 21, otherwise 400, including when the
		// hour cannot be parsed.
		if (hour > 12 && hour < 22) {
			config.cacheTime = 100;
		} else {
			config.cacheTime = 400;
		}
		config.useDelayCache = true;
		kjh = new KJHttp(config);
		settings = getSharedPreferences("setting", 0);
		ck = settings.getString("ck", null);
		protocol_host = settings.getString("protocol_host", null);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// Depends on the client and preference values set in initData.
		refreshTeachers();

	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == R.id.btnBack) {
			this.finish();
		} 
	}

	private void refreshTeachers() {
		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		String svcString = getResources().getString(
				R.string.teacher_service);
		String fnString = "getAllTeachers";
		params.putHeaders("svc", svcString);
		params.putHeaders("fn", fnString);
		String postUrl = protocol_host
				+ getResources().getString(R.string.service_url) + "?ck=" + ck
				+ "&svc=" + svcString + "&fn=" + fnString;
		// The cache entry for this URL goes through CatcheHelper only when a connection is
		// reported; offline the cached request below can still answer.
		if (SystemTool.checkNet(this)) {
			CatcheHelper.clearnCacheDataByUrl(postUrl, kjh,
					getApplicationContext());
		}

		kjh.jsonPost(postUrl, params, true, new HttpCallBack() {
			@Override
			public void onSuccess(String resultStr) {
				super.onSuccess(resultStr);
				// An empty reply shows both the generic server toast and the no-data notice.
				if (Util.isEmpty(resultStr)) {
					Toast.makeText(
							AllTeachersActivity.this.getApplicationContext(),
							R.string.server_callback_none, Toast.LENGTH_SHORT)
							.show();
					toastNodata(getResources().getString(
							R.string.teachers_nodata));
				} else {

					try {
						JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
						// 1。获取status
						int status = obj.optInt("status", 0);
						// A zero or missing status toasts msg; a missing msg throws into the
						// catch, which also clears the tiles.
						if (status == 0) {
							// 错误信息提示
							String msg = obj.getString("msg");
							Toast.makeText(
									AllTeachersActivity.this.getApplicationContext(),
									msg, Toast.LENGTH_SHORT).show();
							toastNodata(getResources().getString(
									R.string.teachers_nodata));
						} else {
							// 2.获取data
							JSONArray dataArray = obj.getJSONArray("data");
							LayoutInflater mInflater = LayoutInflater
									.from(AllTeachersActivity.this);
							// Old tiles are removed first so that a repeated load does not append
							// duplicates.
							flowLayout.removeAllViews();
							for (int i = 0; i < dataArray.length(); i++) {
								// 把XML文件写成view
								View view = mInflater.inflate(
										R.layout.teacher_item, null);
								JSONObject teacherObj = (JSONObject) dataArray
										.get(i);
								ImageView headImage = (ImageView) view
										.findViewById(R.id.teacher_icon);
								TextView psnname = (TextView) view
										.findViewById(R.id.teacher_name);
								String imageSrc=teacherObj.getString("image_src");
								// ck is appended as an extra query parameter, which assumes
								// image_src already contains a "?", e.g. "photo?id=7" becomes
								// "photo?id=7&ck=" followed by ck.
								ImageLoaderUtils.loadImage(imageSrc+"&ck="+ck, headImage);
								// Each tile gets its own listener, and the tag set next carries
								// the teacher object that the listener reads.
								view.setOnClickListener(
										new OnTeacherItemClickListener());
								view.setTag(teacherObj);
								psnname.setText(teacherObj
										.getString("psnname"));
								flowLayout.addView(view);
							}
							// An empty array leaves the layout blank and shows the no-data notice;
							// otherwise the notice is cleared.
							if (dataArray.length() == 0) {
								toastNodata(getResources().getString(
										R.string.teachers_nodata));
							} else {
								clearNodataToast();
							}

						}
					} catch (Exception e) {
						// 错误处理
						KJLoger.log("folder_service  Exception:", e.toString());
						Toast.makeText(
								AllTeachersActivity.this.getApplicationContext(),
								R.string.server_callback_none,
								Toast.LENGTH_SHORT).show();
						// A missing image_src or psnname in any entry throws partway through the
						// loop, and this removes the tiles already added so no partial list
						// remains.
						flowLayout.removeAllViews();
						toastNodata(getResources().getString(
								R.string.teachers_nodata));
					}
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);

				// -1 is shown as network_error; other codes as "code:message", e.g. 404 with "Not
				// Found" gives "404:Not Found".
				if (errorNo == -1) {
					Toast.makeText(
							AllTeachersActivity.this.getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							AllTeachersActivity.this.getApplicationContext(),
							errorNo + ":" + strMsg, Toast.LENGTH_SHORT).show();
				}

			}

		});
	}

	@Override
	protected int getRootNodeResourceId() {
		return R.id.root_layout;
	}

	private class OnTeacherItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only tiles built in refreshTeachers carry a tag, each being that teacher's JSON
			// object.
			if (v.getTag() != null) {

				try {
					JSONObject teacherObj = (JSONObject) v.getTag();
					Intent it = new Intent(
							getApplicationContext(),
							WebViewActivity.class);
					// A missing url or psnname throws before showActivity, so such a tap only logs
					// the JSONException.
					String url = teacherObj.getString("url");
					
					it.putExtra("action_url1",
							url);
					it.putExtra("desc", teacherObj.getString("psnname"));
					AllTeachersActivity.this.showActivity(
							AllTeachersActivity.this, it);
				} catch (JSONException e) {
					KJLoger.log("JSONException", e.toString());
				}
			}
		}

	}

}
