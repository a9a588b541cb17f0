/*
 * Reports a learner's progress on a course episode to the service endpoint and keeps failed
 * reports for a later batch upload. The constructor reads the key and host from the "setting"
 * preferences once. updateProgress posts one record; on success it broadcasts the returned data,
 * and on failure it appends the record to the "cache_progress" preference. syncCoursesStatus sends
 * every cached record in one request and removes them when that succeeds. Both methods share that
 * preference string, in which records follow one another and each ends in a comma.
 */
package cn.com.calvonix.mlearn.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.com.calvonix.mlearn.R;

import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.KJLoger;

public class CourseLearningHelper {
	private Context context;
	private KJHttp kjh = new KJHttp();
	private SharedPreferences settings;
	private String ck;
	private String protocol_host;

	public CourseLearningHelper(Context context) {
		this.context = context;
		settings=context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// Read once here, so a key or host saved later is only seen by a new helper.
		ck=settings.getString("ck", null);//密匙
		protocol_host=settings.getString("protocol_host", null);
	}

	/**
	 * 
	* @Description: 更新学习进度
	* @param  context
	               progress 学习进度
	               course_id 课程ID
	               episode_id 单元的ID
	               status 完成的状态
	* @return void
	 */
	public void updateProgress(final Context context,String course_id,String episode_id,int progress,int status) {
		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		String svcString = this.context.getResources().getString(R.string.registration_service);
		params.putHeaders("svc", svcString);
		params.putHeaders("fn", "closeCallback");
		// Progress 50, course c1, episode e1 and status 1 give
		// {progress:"50",course_id:"c1",episode_id:"e1",status:"1"}; this exact string is what the
		// failure handler caches.
		final String postJson="{progress:\""+progress
				+"\",course_id:\""+course_id
				+"\",episode_id:\""+episode_id
				+"\",status:\""+status
				+"\"}";
		params.putJsonParams(postJson);
		
		KJLoger.log("updateProgress:",postJson);
		kjh.jsonPost(protocol_host + this.context.getResources().getString(R.string.service_url), params, false, new HttpCallBack() {

			@Override
			public void onSuccess(String resultStr) {
				super.onSuccess(resultStr);
				if (!Util.isEmpty(resultStr)) {
					try {
						JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
						//检查错误码，未出错的情况下可以继续
						int status_code = obj.optInt("status", 0);
						// A missing status reads as 0, so only a reply whose status is 1
						// broadcasts; a missing data field throws and is logged below.
						if (status_code==1) {
							String progressInfo = obj.getString("data");
							Intent msgIntent =new Intent("cn.com.calvonix.mlearn.COURSE_PREOGRESS_ACTION");
							msgIntent.putExtra("progressinfo", progressInfo);
							// The broadcast goes through the context passed to this call, while
							// resources come from the constructor's context.
							context.sendBroadcast(msgIntent);//广播学习进度信息
						}
					} catch (Exception e) {
						KJLoger.log("folder_service  Exception:", e.toString());
					}
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				/*提交失败时缓存进度，待之后同步
				 * */
				String cache_progress = settings.getString("cache_progress", "");
				// 每条记录本身含有逗号，按整条记录加分隔符判断是否已缓存
				if (cache_progress.contains(postJson + ",")) {
					return;
				}
				cache_progress += postJson + ",";
				settings.edit().putString("cache_progress", cache_progress).commit();
			}
		});
	}

	/**
	 * 
	* @Description:同步本地数据和服务器数据
	* @return void
	 */
	public void syncCoursesStatus() {

		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		String svcString = context.getResources().getString(R.string.registration_service);
		params.putHeaders("svc", svcString);
		params.putHeaders("fn", "syncCoursesStatus");

		String cache_progress = settings.getString("cache_progress", "");
		if (!Util.isEmpty(cache_progress)) {
			// The cached text is wrapped in a data array, so two cached records become
			// {"data":[rec1,rec2,]}.
			params.putJsonParams("{\"data\":[" + cache_progress + "]}");
			KJLoger.log("cache_progress:", cache_progress);
			kjh.jsonPost(protocol_host + context.getResources().getString(R.string.service_url), params, false, new HttpCallBack() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					// Only the records sent are removed, and only on success. Records cached while
					// the request ran, or after a failure, stay in place for the next call.
					settings.edit().putString("cache_progress",
							settings.getString("cache_progress", "").replace(cache_progress, "")).commit();
				}

				@Override
				public void onFailure(int errorNo, String strMsg) {
					super.onFailure(errorNo, strMsg);
				}
			});
		}
	}
}
