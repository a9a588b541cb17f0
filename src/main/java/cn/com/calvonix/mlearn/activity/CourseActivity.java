/*
 * Shows one course's detail screen: header, cover, thumbs-up, favourite, share, download and play
 * controls, plus a tab pager of episode, description, forum and test fragments. The launching
 * intent fills the header first. Each resume shows the course JSON cached in KJDB, then posts
 * getCourseDetailAndSetReaded and saves and redraws from the reply. Both paths set dataString, and
 * loadViewData, refreshFragments, playEpisode and the download button all read it. hasPriv starts
 * true and can be turned off by the detail JSON. When it is false, the action buttons are hidden,
 * their clicks are ignored and no tab pager is built.
 */
package cn.com.calvonix.mlearn.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.activity.player.AbstractVideoPlayerActivity;
import cn.com.calvonix.mlearn.adapter.CourseTabPageAdapter;
import cn.com.calvonix.mlearn.bean.Course;
import cn.com.calvonix.mlearn.fragment.CourseFragment;
import cn.com.calvonix.mlearn.fragment.Fragment_CourseForum;
import cn.com.calvonix.mlearn.fragment.Fragment_CourseTest;
import cn.com.calvonix.mlearn.fragment.Fragment_description;
import cn.com.calvonix.mlearn.fragment.Fragment_episodes;
import cn.com.calvonix.mlearn.receiver.NotificationManager;
import cn.com.calvonix.mlearn.utils.CourseLearningHelper;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.ImageLoaderUtils;
import cn.com.calvonix.mlearn.utils.OperatingLogger;
import cn.com.calvonix.mlearn.utils.TimeFormatHelper;
import cn.com.calvonix.mlearn.utils.URLtoUTF8Helper;
import cn.com.calvonix.mlearn.utils.Util;
import cn.com.calvonix.mlearn.utils.WxShareHelper;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xckevin.download.DownloadManager;
import com.xckevin.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJDB;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.ViewInject;
import org.kymjs.kjframe.utils.FileUtils;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

/**
 * @describe 课程详情（资源列表、介绍、试题等）
 * 
 */
public class CourseActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Preferences file "setting"; onCreate reads the session key and the server host from it.
	 */
	private SharedPreferences settings;
	private String course_id;
	/**
	 * Session key sent as the "ck" header on every service call and also placed in the detail
	 * request's query string.
	 */
	private String ck;
	private String title;
	private String duration;
	private String thumbsup;
	private String img_src;
	private boolean has_thumbsup;
	private boolean isInFav;
	private Button cBtnCourseBack;
	private ImageView cCourseImgView;
	private RoundImageView cBtnCoursePlay;
	private ImageView cForced;
	private TextView cCourseTitleTextView;
	private TextView cCourseDurationTextView;
	private Button cBtnCourseShare;
	private Button cBtnCourseThumbsup;
	private Button cBtnCourseDownload;
	private Button cBtnFav;
	private Intent cIntent;
	private KJHttp kjh;
	private KJDB kjdb;
	/**
	 * A single Course row object that is refilled and saved again each time a fresh detail reply
	 * arrives.
	 */
	private final Course data = new Course();
	private String protocol_host;
	/**
	 * Raw JSON of the course detail, taken from the cache or from the server. It stays null until
	 * one of them supplies it.
	 */
	private String dataString;
	private ProgressDialog dialog;
	private ProgressDialog loading_dialog;
	private List<CourseFragment> fragments;
	private String isForced;
	/**
	 * Starts true so the controls work before any detail is loaded. loadViewData sets it from the
	 * "has_priv" field, which defaults to 1.
	 */
	private Boolean hasPriv = true;
	private String description;

	/**
	 * Opens the course of a row from the home screen or a course list, with the row's own
	 * details shown until the course detail arrives.
	 */
	public static Intent intentFor(Context context, JSONObject course) throws JSONException {
		// Every getString here throws JSONException if the row lacks that key, so the caller must
		// pass a full course row. has_thumbsup is always sent as 0, so the thumbs-up icon starts
		// as an outline until the detail JSON gives the real value.
		Intent it = new Intent(context, CourseActivity.class);
		it.putExtra("backText", context.getResources().getString(R.string.toolBarBactText));
		it.putExtra("course_id", course.getString("id"));
		it.putExtra("title", course.getString("title"));
		it.putExtra("duration", course.getString("duration"));
		it.putExtra("thumbsup", course.getString("thumbsup"));
		it.putExtra("img_src", course.getString("image_src"));
		it.putExtra("isforced", course.getString("forced"));
		it.putExtra("has_thumbsup", 0);
		return it;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences are read before initWidget because the click handler and the later
		// requests use ck and protocol_host. kjh and kjdb are created in initHttp, which runs
		// before onResume triggers the first request.
		this.setContentView(R.layout.course_layout);

		settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
		ck = settings.getString("ck", null);
		protocol_host = settings.getString("protocol_host", null);
		loading_dialog = ViewInject.getprogress(this, "正在加载...", false);
		cIntent = getIntent();
		initWidget(cIntent);
		initHttp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The detail is fetched on every resume, not only on creation, so returning from the
		// player or a web view redraws progress from the server.
		this.initCourseData();
		OperatingLogger.onResume(this, getFunctionCode());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loading dialog is dismissed here as well as in onFinish, so one left open by an
		// unfinished request does not outlive the activity.
		loading_dialog.dismiss();
	}

	private void initHttp() {
		HttpConfig config = new HttpConfig();
		// A cache time of 0 makes each detail post go to the server instead of reusing an earlier
		// reply.
		config.cacheTime = 0;
		// 为了保证数据的实时刷新，这里取消缓存机制
		config.useDelayCache = false;
		kjh = new KJHttp(config);
		// KJDB.create() opens the default database that holds the cached Course rows used by
		// showCacheData and initCourseData.
		kjdb = KJDB.create();
	}

	private RadioGroup group;
	private ViewPager pager;
	private RadioButton btnEpisode;
	private RadioButton btnDesc;
	private RadioButton btnTest;
	private RadioButton btnForum;
	/**
	 * The radio buttons, pager and adapter stay null until refreshFragments builds the tabs, so
	 * the page and tab callbacks only fire after that.
	 */
	private CourseTabPageAdapter tabAdapter;

	public void onPageSelected(int position) {
		// All four buttons are cleared first so that exactly one tab stays checked whatever the
		// previous state was.
		btnEpisode.setChecked(false);
		btnDesc.setChecked(false);
		btnTest.setChecked(false);
		btnForum.setChecked(false);

		switch (position) {
		case 0:
			btnEpisode.setChecked(true);
			break;
		case 1:
			btnDesc.setChecked(true);
			break;
		case 2:
			// Index 2 is the forum because refreshFragments adds episodes, description, forum and
			// test in that order. The cast on fragments.get(2) depends on that order.
			btnForum.setChecked(true);
			if (hasPriv) {

				Fragment_CourseForum forumFragment = (Fragment_CourseForum) fragments
						.get(2);
				// Selecting the forum tab reloads its posts from page 1 each time, but only when
				// the user has privilege.
				forumFragment.refreshPosts(1);
			}
			break;
		case 3:
			btnTest.setChecked(true);
			break;
		default:
			break;
		}
	}

	// 选项卡切换时处理页卡显示
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.radioEpisode) {
			// Tab ids map to the same page indexes used in onPageSelected and in the fragment
			// order built by refreshFragments.
			pager.setCurrentItem(0);
		} else if (checkedId == R.id.radioDesc) {
			pager.setCurrentItem(1);
		} else if (checkedId == R.id.radioForum) {
			pager.setCurrentItem(2);
		} else if (checkedId == R.id.radioTest) {
			pager.setCurrentItem(3);
		}
	}

	/**
	 * One listener serves all six header buttons and dispatches on the view id.
	 */
	View.OnClickListener onClickHandler;

	@SuppressWarnings("deprecation")
	private void initWidget(Intent intent) {
		onClickHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back always works. Every other button is ignored while hasPriv is false, even
				// before loadViewData hides them.
				if (v.getId() == R.id.btnCourseBack) {
					finish();
				} else if (hasPriv) {
					if (v.getId() == R.id.btnCourseShare) {
						Intent intent = new Intent(
								getApplicationContext(),
								ShareActivity.class);
						intent.putExtra("course_id", course_id);
						intent.putExtra("title", title);
						// The drawing cache is switched on only long enough to copy the cover as
						// shown on screen into the byte array sent as "coverImage".
						cCourseImgView.setDrawingCacheEnabled(true);
						Bitmap bitmap = cCourseImgView.getDrawingCache();
						byte[] bitmapData = WxShareHelper
								.bmpToByteArray(bitmap, true);
						cCourseImgView.setDrawingCacheEnabled(false);
						intent.putExtra("coverImage", bitmapData);
						// This changes the field itself: an empty description becomes "(无)" and a
						// longer one is cut to its first 30 characters, so later shares reuse the
						// shortened text.
						if (Util.isEmpty(description)) {
							description = "(无)";
						} else if (description.length() > 30) {
							description = description.substring(0, 30);
						}
						intent.putExtra("description", description);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if (v.getId() == R.id.btnCoursePlay) {
						playEpisode();
					} else if (v.getId() == R.id.btnCourseThumbsup) {
						doThumbsup();
					} else if (v.getId() == R.id.btnCourseDownload) {
						// The download picker needs the detail JSON, so a tap before any cached or
						// fresh detail exists only shows a no-data toast.
						if (!Util.isEmpty(dataString)) {
							Intent dIntent = new Intent(
									getApplicationContext(),
									CourseDownloadSelActivity.class);
							dIntent.putExtra("dataString", dataString);
							dIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(dIntent);
							overridePendingTransition(R.anim.activity_open, 0);
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.server_callback_nodata,
									Toast.LENGTH_SHORT).show();
						}
					} else if (v.getId() == R.id.btnFav) {
						doFav();
					}
				}
			}
		};

		cBtnCourseBack = (Button) findViewById(R.id.btnCourseBack);
		cCourseImgView = (ImageView) findViewById(R.id.courseImgView);
		cBtnCoursePlay = (RoundImageView) findViewById(R.id.btnCoursePlay);
		cForced = (ImageView) findViewById(R.id.isforced_large_icon);
		// 播放按钮透明外圆
		cBtnCoursePlay.setBorderThickness(0);
		cBtnCoursePlay.setBorderInsideColor(0);
		cBtnCoursePlay.setBorderOutsideColor(0);
		cCourseTitleTextView = (TextView) findViewById(R.id.courseTitleTextView);
		cCourseDurationTextView = (TextView) findViewById(R.id.courseDurationTextView);
		cBtnCourseShare = (Button) findViewById(R.id.btnCourseShare);
		// Share and download visibility come from Util flags at creation. loadViewData may hide
		// them again later when there is no privilege.
		if (!Util.isSharable()) {
			cBtnCourseShare.setVisibility(View.GONE);
		} else {
			cBtnCourseShare.setVisibility(View.VISIBLE);
		}
		cBtnCourseThumbsup = (Button) findViewById(R.id.btnCourseThumbsup);
		cBtnCourseDownload = (Button) findViewById(R.id.btnCourseDownload);
		if (!Util.isDownloadable()) {
			cBtnCourseDownload.setVisibility(View.GONE);
		} else {
			cBtnCourseDownload.setVisibility(View.VISIBLE);
		}
		cBtnFav = (Button) findViewById(R.id.btnFav);

		cBtnCourseBack.setOnClickListener(onClickHandler);
		cBtnCoursePlay.setOnClickListener(onClickHandler);
		cBtnCourseShare.setOnClickListener(onClickHandler);
		cBtnCourseThumbsup.setOnClickListener(onClickHandler);
		cBtnCourseDownload.setOnClickListener(onClickHandler);
		cBtnFav.setOnClickListener(onClickHandler);

		if (intent != null) {
			course_id = intent.getStringExtra("course_id");
			title = intent.getStringExtra("title");
			duration = intent.getStringExtra("duration");
			thumbsup = intent.getStringExtra("thumbsup");
			img_src = intent.getStringExtra("img_src");
			has_thumbsup = intent.getIntExtra("has_thumbsup", 0) != 0;
			isForced = intent.getStringExtra("isforced");
			// Opening a course clears any pending notification for it.
			NotificationManager.removeCourseNotification(course_id, this);
		}

		// With null, loadViewData skips parsing and only shows the intent's title, duration,
		// cover, forced flag and thumbs-up count until the detail arrives.
		loadViewData(null);
	}

	/**
	 * 处理播放
	 */
	private void playEpisode() {
		// Picks the first episode whose status is not 2; a status of 2 counts as learned. A course
		// with exactly one episode plays it whatever its status. For example, statuses [2, 1, 0]
		// play the second episode. [2, 2] finds none, so allLearned stays true and the first
		// episode plays. An empty array plays nothing.
		if (hasPriv && !Util.isEmpty(dataString)) {
			try {
				JSONArray eArray = new JSONObject(dataString)
						.getJSONArray("episodes");
				boolean allLearned = true;
				if (eArray.length() != 1) {
					for (int i = 0; i < eArray.length(); i++) {
						if (eArray.getJSONObject(i).optInt("status") != 2) { // 已学完的目录不再播放
							doPlay(eArray.getJSONObject(i));
							allLearned = false;
							break;
						}
					}
				} else {
					doPlay(eArray.getJSONObject(0));
					allLearned = false;
				}
				if (allLearned && eArray.length() > 0) // 全部已学完
					doPlay(eArray.getJSONObject(0)); // 播放第一个
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 播放视频或课件
	 * 
	 * @param obj
	 */
	public void doPlay(JSONObject obj) {
		try {
			// 检查是否已经下载 如果已经下载则使用下载路径，否则使用远程路径继续播放
			DownloadTask dt = DownloadManager.getInstance()
					.findDownloadTaskById(obj.getString("id"));
			String downloadUrl = null;
			int downloadStatus = 0;
			CourseLearningHelper courseLearningHelper = new CourseLearningHelper(
					getApplicationContext());
			// The local copy is used only when the task has finished and its file exists.
			// Otherwise play_url is used.
			if (dt != null) {
				KJLoger.log("DownloadManager:", dt.getStatus() + "-->"
						+ dt.getDownloadSavePath());
				downloadUrl = dt.getDownloadSavePath();
				// downloadStatus stays 0 unless the task's saved file still exists, so a deleted
				// file falls back to play_url even if the task says it finished.
				if (new File(downloadUrl).exists()) {
					downloadStatus = dt.getStatus();
				}
			}
			// 下载状态16表示已下载完成
			if ("9".equals(obj.getString("content_format"))) {
				Intent intent = new Intent(getApplicationContext(),AbstractVideoPlayerActivity.getPlayerClass(obj.getString("play_url")));
				
				if (downloadStatus == DownloadTask.STATUS_FINISHED && downloadUrl != null) {
					intent.putExtra("local_path", downloadUrl);
				} else {
					intent.putExtra("remote_path", obj.getString("play_url"));
				}
				intent.putExtra("percent", obj.getString("percent"));
				intent.putExtra("status", obj.getString("status"));
				intent.putExtra("episode_id", obj.getString("id"));
				intent.putExtra("course_id",course_id);
				intent.putExtra("name", "");
				startActivity(intent);
			} else if ("10".equals(obj.getString("content_format"))) {
				// 默认学习完成
				courseLearningHelper
						.updateProgress(this, course_id, obj.getString("id"),
								obj.getInt("episode_length"),
								2);

				Intent it = new Intent(getApplicationContext(),
						WebViewActivity.class);
				if (downloadStatus == DownloadTask.STATUS_FINISHED
						&& downloadUrl != null) {
					it.putExtra("action_url1", downloadUrl);
				} else {
					it.putExtra("action_url1", obj.getString("play_url"));
				}
				it.putExtra("percent", obj.getString("percent"));
				it.putExtra("status", obj.getString("status"));
				it.putExtra("backText", obj.getString("name"));
				startActivity(it);
			} else if ("3".equals(obj.getString("content_format"))) {
				// 直接看课件，默认学习完成
				courseLearningHelper
						.updateProgress(this, course_id, obj.getString("id"),
								obj.getInt("episode_length"),
								2);

				// 转到pdf显示以及本地缓存
				final File folder = FileUtils.getSaveFolder("mLearn/download");
				KJLoger.log("AppConfig.saveFolder:", folder.getPath());
				// 如果存在缓存文件先删除
				final File tempFile = new File(folder + "/"
						+ obj.getString("id") + ".pdf" + ".tmp");
				if (tempFile.exists()) {
					tempFile.delete();
				}
				String savePath = folder + "/" + obj.getString("id") + ".pdf";
				// An existing PDF opens at once. Otherwise it is downloaded to the same path, with
				// a progress dialog shown until onSuccess or onFailure dismisses it.
				if (new File(savePath).exists()) {
					// 如果已经下载
					openPdf(savePath, obj.getString("percent"),
							obj.getString("status"));
				} else {
					// 如果没有下载则开始下载
					dialog = ViewInject
							.getprogress(
									this,
									getResources().getString(
											R.string.loading_msg), false);

					kjh.download(savePath, obj.getString("play_url"),
							new HttpCallBack() {
								@Override
								public void onLoading(long count, long current) {
									super.onLoading(count, current);
								}

								@Override
								public void onSuccess(byte[] t) {
									super.onSuccess(t);
									// 文件下载成功处理，openPdf
									dialog.dismiss();
									try {
										// The path is rebuilt in the same form as savePath, so the
										// file just written is the one that opens.
										openPdf(
												folder + "/"
														+ obj.getString("id")
														+ ".pdf",
												obj.getString("percent"),
												obj.getString("status"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int errorNo, String strMsg) {
									super.onFailure(errorNo, strMsg);
									// 文件下载失败处理，toast提示
									dialog.dismiss();
									ViewInject
											.toast(getResources()
													.getString(
															R.string.loading_failure));
								}
							});
				}
			} else {
				// 显示webView进行播放
				Intent it = new Intent(getApplicationContext(),
						WebViewActivity.class);
				it.putExtra("percent", obj.getString("percent"));
				it.putExtra("status", obj.getString("status"));
				if (downloadStatus == DownloadTask.STATUS_FINISHED
						&& downloadUrl != null) {
					it.putExtra("action_url1", downloadUrl);
				} else {
					it.putExtra("action_url1", obj.getString("play_url"));
				}
				it.putExtra("backText", obj.getString("name"));
				startActivity(it);

				// 标记学习完成
				courseLearningHelper
						.updateProgress(this, course_id, obj.getString("id"),
								obj.getInt("episode_length"),
								2);
			}
		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 打开PDF文件
	 * 
	 * @param savePath
	 * @param percent
	 * @param status
	 */
	private void openPdf(String savePath, String percent, String status) {
		// The plain file path is passed as the intent data, with the progress fields alongside. A
		// missing viewer is only logged.
		Uri uri = Uri.parse(savePath);
		// 打开PDF
		Intent intent = new Intent(this, MuPDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("percent", percent);
		intent.putExtra("status", status);
		intent.setData(uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 进行点赞和取消点赞操作
	 */
	public void doThumbsup() {
		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		String svcString = getResources().getString(R.string.course_service);
		params.putHeaders("svc", svcString);
		// The toggle direction comes from the current flag: a liked course sends "unthumbsup" and
		// any other sends "thumbsup".
		if (has_thumbsup) {
			params.putHeaders("fn", "unthumbsup");
		} else {
			params.putHeaders("fn", "thumbsup");
		}
		// The course_id body is built by string concatenation with an unquoted key, the same form
		// used by the other service calls here.
		params.putJsonParams("{course_id:\"" + course_id + "\"}");
		String url = protocol_host
				+ getResources().getString(R.string.service_url);
		kjh.jsonPost(url, params, true, new HttpCallBack() {
			@Override
			public void onSuccess(String resultStr) {
				super.onSuccess(resultStr);
				KJLoger.log("resultStr:", resultStr);
				if (!Util.isEmpty(resultStr)) {
					try {
						JSONObject obj = new JSONObject(resultStr);
						if (obj.optInt("status", 0) != 1) {
							Toast.makeText(getApplicationContext(),
									R.string.thumbsup_error, Toast.LENGTH_SHORT)
									.show();
							return;
						} else {
							// On status 1 the count shown comes from the server's "thumbsup"
							// value, not from a local increment. The flag is flipped locally, and
							// a second tap then sends the opposite call.
							thumbsup = obj.getJSONObject("data").getString(
									"thumbsup");
							has_thumbsup = !has_thumbsup;
							// 更新UI点赞信息
							updateThumbInfo();
							if (has_thumbsup) {
								Toast.makeText(getApplicationContext(),
										R.string.thumbupOK, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.unthumbupOK,
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				// errorNo -1 is shown as the network-error message. Any other failure shows the
				// code and message as "code:message".
				if (errorNo == -1) {
					Toast.makeText(getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							errorNo + ":" + strMsg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void initCourseData() {
		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		String svcString = getResources().getString(R.string.course_service);
		params.putHeaders("svc", svcString);
		params.putHeaders("fn", "getCourseDetailAndSetReaded");
		params.putJsonParams("{course_id:\"" + course_id + "\"}");
		// 获取课程详情
		final String postUrl = protocol_host
				+ getResources().getString(R.string.service_url) + "?ck=" + ck
				+ "&svc=" + svcString + "&fn=getCourseDetailAndSetReaded&course_id=" + course_id ;
		// 显示缓存数据
		showCacheData(course_id);
		kjh.jsonPost(postUrl, params, true, new HttpCallBack() {
					@Override
					public void onSuccess(String resultStr) {
						super.onSuccess(resultStr);
						KJLoger.log("jsonPost:", resultStr);
						if (Util.isEmpty(resultStr)) {
							Toast.makeText(getApplicationContext(),
									R.string.server_callback_none,
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
								int status = obj.optInt("status", 0);
								switch (status) {
								// Status 0 means the server refused the course. Its "msg" is shown
								// unless it is empty or the text "null", and the activity then
								// closes.
								case 0:
									String msg = obj.getString("msg");
									if (!Util.isEmpty(msg)
											&& !"null"
													.equalsIgnoreCase(msg)) {
										Toast.makeText(getApplicationContext(),
												msg, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												getApplicationContext(),
												getResources().getString(
														R.string.courseError),
												Toast.LENGTH_SHORT).show();
									}
									finish();
									break;
								default:
									dataString = obj.getString("data");
									// The description is kept because the share button sends it.
									description = obj.getJSONObject("data").getString("description");// 共享文案数据使用到
									// Deleting every row with this course_id before saving keeps
									// at most one cached Course per course, so showCacheData reads
									// a single current copy.
									kjdb.deleteByWhere(Course.class,
											" course_id='" + escapeSql(course_id) + "'");
									data.setCourse_id(course_id);
									data.setCourseJson(dataString);
									kjdb.save(data);
									// 加载界面数据
									loadViewData(dataString);
								}
							} catch (Exception e) {
								KJLoger.log("folder_service  Exception:",
										e.toString());
								Toast.makeText(getApplicationContext(),
										R.string.server_callback_none,
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						if (errorNo == -1) {
							Toast.makeText(getApplicationContext(),
									R.string.network_error, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(getApplicationContext(),
									errorNo + ":" + strMsg, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish runs after success and failure alike, so the tabs are built or
						// refreshed with whatever dataString holds, cached or fresh, and stay
						// empty if neither exists.
						refreshFragments(dataString);
						loading_dialog.dismiss();
						kjh.removeCache(postUrl);
					}
				});
	}

	// 转义SQL条件中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote for the hand-built WHERE clauses, so an id a'b becomes a''b. A
		// null id stays null and is then concatenated as the text "null".
		return value == null ? null : value.replace("'", "''");
	}

	private void showCacheData(String course_id) {
		List<Course> cL = kjdb.findAllByWhere(Course.class, " course_id='"
				+ escapeSql(course_id) + "' ");
		// Only the first matching row is used. If there is none, dataString keeps its earlier
		// value, for example from a previous resume.
		if (cL.size() > 0) {
			dataString = cL.get(0).getCourseJson();
		}
		if (!Util.isEmpty(dataString)) {
			loadViewData(dataString);
			refreshFragments(dataString);
		}
	}

	private void refreshFragments(String dataString) {
		if (hasPriv && !this.isFinishing()) {
			// The first call builds the tabs and later calls only push new JSON into the existing
			// fragments. This keeps the fragment list and the pager adapter created once per
			// activity.
			if (fragments == null) {
				fragments = new ArrayList<CourseFragment>();
				// One Bundle is shared by all fragments. dataString is left out when empty, so a
				// fragment created before any data arrives gets only the course_id.
				Bundle bundle = new Bundle();
				bundle.putString("course_id", course_id);
				if (!StringUtils.isEmpty(dataString)) {
					bundle.putString("dataString", dataString);
				}
				Fragment_episodes eFragment = new Fragment_episodes();
				eFragment.setArguments(bundle);
				fragments.add(eFragment);

				Fragment_description dFragment = new Fragment_description();
				dFragment.setArguments(bundle);
				fragments.add(dFragment);

				Fragment_CourseForum fragmentCourseForum = new Fragment_CourseForum();
				fragmentCourseForum.setArguments(bundle);
				fragments.add(fragmentCourseForum);

				// The test tab exists only when Util.isCNPC is false, so the list holds 3 or 4
				// fragments. Page index 3 exists only in the 4-fragment case.
				if (!Util.isCNPC) {

					Fragment_CourseTest fragmentCourseTest = new Fragment_CourseTest();
					fragmentCourseTest.setArguments(bundle);
					fragments.add(fragmentCourseTest);
				}

				pager = (ViewPager) findViewById(R.id.pager);
				tabAdapter = new CourseTabPageAdapter(
						getSupportFragmentManager(), fragments);
				pager.setAdapter(tabAdapter);
				// A limit of size minus 1, which is 3 with four tabs, keeps every page alive.
				// Switching tabs then does not recreate fragments or drop their state.
				pager.setOffscreenPageLimit(fragments.size() - 1);
				pager.setOnPageChangeListener(this);

				group = (RadioGroup) findViewById(R.id.radioGroup1);
				btnEpisode = (RadioButton) findViewById(R.id.radioEpisode);
				btnDesc = (RadioButton) findViewById(R.id.radioDesc);
				btnForum = (RadioButton) findViewById(R.id.radioForum);
				btnTest = (RadioButton) findViewById(R.id.radioTest);
				if (Util.isCNPC) {// 隐藏考题
					btnTest.setVisibility(View.GONE);
				} else {
					btnTest.setVisibility(View.VISIBLE);
				}

				group.setOnCheckedChangeListener(this);
			} else {
				for (CourseFragment fragment : fragments) {
					// Each CourseFragment receives the same JSON string; parsing it is left to the
					// fragment.
					fragment.onDataAvailable(dataString);
				}
			}
		}
	}

	public void loadViewData(String dataString) {
		// A null or empty string skips parsing and redraws from the current fields. The fields are
		// assigned in order, so a missing key stops at that point and leaves the later fields with
		// their previous values.
		if (!Util.isEmpty(dataString)) {
			JSONObject json;
			try {
				json = new JSONObject(dataString);
				title = json.getString("title");
				duration = json.getString("duration");
				thumbsup = json.getString("thumbsup");
				img_src = json.getString("image_src");
				has_thumbsup = json.getInt("has_thumbsup") != 0;
				isInFav = json.getInt("is_fav") != 0;
				isForced = json.getString("forced");
				// A missing has_priv counts as privileged. Only an explicit value other than 1
				// locks the course.
				hasPriv = json.optInt("has_priv", 1) == 1;
				// 没有资料时隐藏播放按钮
				if (json.getJSONArray("episodes") == null
						|| json.getJSONArray("episodes").length() == 0) {
					cBtnCoursePlay.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				KJLoger.log("loadViewData Exception:", e.toString());

			}
		}

		cCourseTitleTextView.setText(title);
		cCourseDurationTextView.setText(TimeFormatHelper
				.formatStrTime(duration));
		// The default cover is set first so a missing or failing image URL does not leave a
		// previous course's picture.
		cCourseImgView.setImageResource(R.drawable.def_course);
		if (!Util.isEmpty(img_src)) {
			ImageLoader.getInstance().displayImage(URLtoUTF8Helper.toUtf8String(img_src),
					cCourseImgView, ImageLoaderUtils.CACHE_OPTIONS);
		}
		// The forced-course badge shows only for the exact string "1". A null or any other value
		// hides it.
		if (!"1".equals(isForced)) {
			cForced.setVisibility(View.GONE);
		} else {
			cForced.setVisibility(View.VISIBLE);
		}
		// This block runs on every call with hasPriv false, so the no-privilege toast can appear
		// once for the cached data and again for the fresh reply.
		if (!hasPriv) {
			// 没有权限隐藏下载等按钮
			cBtnCourseDownload.setVisibility(View.GONE);
			cBtnCoursePlay.setVisibility(View.GONE);
			cBtnCourseShare.setVisibility(View.GONE);
			cBtnFav.setVisibility(View.GONE);
			cBtnCourseThumbsup.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), R.string.noCoursePriv,
					Toast.LENGTH_SHORT).show();
		}
		updateThumbInfo();
		updateFavInfo();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	private void updateFavInfo() {
		// The label and top icon come only from isInFav, which loadViewData reads from "is_fav"
		// and doFav flips.
		if (isInFav) {
			cBtnFav.setText(getResources().getString(R.string.isInFav));
			cBtnFav.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.fav), null, null);
		} else {
			cBtnFav.setText(getResources().getString(R.string.addToFav));
			cBtnFav.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.fav_add), null, null);
		}
	}

	private void updateThumbInfo() {
		Drawable thumbsupD = null;
		// The filled icon marks a course the user has liked. The label is the count string as
		// received, either from the intent or from the server.
		if (has_thumbsup)
			thumbsupD = getResources().getDrawable(R.drawable.thumbsup);
		else
			thumbsupD = getResources().getDrawable(R.drawable.thumbsup_outline);
		cBtnCourseThumbsup.setCompoundDrawablesWithIntrinsicBounds(null,
				thumbsupD, null, null);
		cBtnCourseThumbsup.setText(thumbsup);

	}

	private void doFav() {
		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		String svcString = getResources().getString(R.string.course_service);
		params.putHeaders("svc", svcString);
		// As with thumbs-up, the current isInFav decides whether removeFromFav or addToFav is
		// sent.
		if (isInFav)
			params.putHeaders("fn", "removeFromFav");
		else
			params.putHeaders("fn", "addToFav");

		// 加入或移出收藏
		params.putJsonParams("{course_id:\"" + course_id + "\"}");
		String url = protocol_host
				+ getResources().getString(R.string.service_url);
		kjh.jsonPost(url, params, true, new HttpCallBack() {
			@Override
			public void onSuccess(String resultStr) {
				super.onSuccess(resultStr);
				KJLoger.log("resultStr:", resultStr);
				if (!Util.isEmpty(resultStr)) {
					try {
						JSONObject obj = new JSONObject(resultStr);
						if (obj.optInt("status", 0) != 1) {
							Toast.makeText(getApplicationContext(),
									R.string.thumbsup_error, Toast.LENGTH_SHORT)
									.show();
							return;
						} else {
							// The flag is flipped only after the server returns status 1. A failed
							// or rejected call leaves the button as it was.
							isInFav = !isInFav;
							if (isInFav) {
								Toast.makeText(getApplicationContext(),
										R.string.addToFavOK, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.removeFavOK,
										Toast.LENGTH_SHORT).show();
							}
							updateFavInfo();
						}
					} catch (JSONException e) {
						// A malformed reply is only logged. No toast is shown and the button keeps
						// its current state.
						KJLoger.log("Error on set set fav:", e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				if (errorNo == -1) {
					Toast.makeText(getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							errorNo + ":" + strMsg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// OperatingLogger receives the same function code here as in onResume.
		OperatingLogger.onPause(this, getFunctionCode());
	}

	/**
	 * Fixed code "00" identifies this screen to OperatingLogger. It is protected, so a subclass
	 * can return its own code.
	 */
	protected String getFunctionCode() {
		return "00";
	}
}
