/*
 * Shows the signed-in user's account page: the avatar, the username, the person's name and the
 * completed-course count, plus entries for cache, about, feedback, favorites, history and logout.
 * On setup and on each pull-to-refresh, ininViewData loads the avatar, fills the labels from the
 * Account row cached in KJDB for the current ck, then posts to the account service and, on a
 * success status, replaces that row and updates the labels. Tapping the avatar opens a context
 * menu that starts the camera (request 1) or the gallery (request 2). onActivityResult passes
 * accepted results to doSetPhoto, which shows the bitmap and uploads it. The "setting" preferences
 * supply ck and protocol_host to loading, upload and logout.
 */
package cn.com.calvonix.mlearn.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.bean.Account;
import cn.com.calvonix.mlearn.receiver.NotificationManager;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.ImageLoaderUtils;
import cn.com.calvonix.mlearn.utils.PhotoUploadUtil;
import cn.com.calvonix.mlearn.utils.Util;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pgyersdk.crash.PgyCrashManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJDB;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.ui.ViewInject;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.SystemTool;

/**
 * 我的界面
 * 
 */
public class MyAccountActivity extends AbstractActivity {
	public static final String KEY_PHOTO_PATH = "photo_path";

	/**
	 * Views are bound from the R.id field named in idName; those with click = true send their
	 * clicks to widgetClick.
	 */
	@BindView(idName = "mine_title", rid = R.id.class)
	private TextView iTopTitle;

	// 修改头像所需属性
	@BindView(idName = "headImg", rid = R.id.class, click = true)
	private RoundedImageView headImg;// 用户头像
	@BindView(idName = "usernameTextView", rid = R.id.class)
	private TextView acUsernameTextView;// 用户名显示框
	@BindView(idName = "acPsnNameTextView", rid = R.id.class)
	private TextView acPsnNameTextView;// 用户姓名
	@BindView(idName = "acCompletedcountTextView", rid = R.id.class)
	private TextView acCompletedcountTextView;// 完成课程
	@BindView(idName = "acheadLayout", rid = R.id.class, click = true)
	private LinearLayout acheadLayout;
	@BindView(idName = "acheadContent", rid = R.id.class, click = true)
	private RelativeLayout acheadContent;
	@BindView(idName = "loginout", rid = R.id.class, click = true)
	private Button acLoginout;
	// 离线缓存所需属性

	@BindView(idName = "acClearnCacheLay", rid = R.id.class, click = true)
	private RelativeLayout acClearnCacheLay;// 清理所有缓存
	@BindView(idName = "acCacheLay", rid = R.id.class, click = true)
	private RelativeLayout acCacheLay;// 离线缓存
	@BindView(idName = "acAboutUsLay", rid = R.id.class, click = true)
	private RelativeLayout acAboutUsLay;// 关于我们
	// 意见反馈
	@BindView(idName = "acSuggestLay", rid = R.id.class, click = true)
	private RelativeLayout acSuggestLay;// 意见反馈

	@BindView(idName = "acFavoriteLay", rid = R.id.class, click = true)
	private RelativeLayout acFavoriteLay;// 我的收藏
	@BindView(idName = "acHistoryLay", rid = R.id.class, click = true)
	private RelativeLayout acHistoryLay;// 历史记录
	/**
	 * Hidden in initWidget when Util.isCNPC is set.
	 */
	@BindView(idName = "layoutSuggest", rid = R.id.class)
	private LinearLayout layoutSuggest;// 意见反馈

	@BindView(idName = "acAboutUsArrow", rid = R.id.class)
	private Button acAboutUsArrow;
	@BindView(idName = "acCacheArrow", rid = R.id.class)
	private Button acCacheArrow;
	/**
	 * Shown only when Util.isDownloadable() returns true, otherwise gone.
	 */
	@BindView(idName = "ctCacheArrow", rid = R.id.class)
	private LinearLayout ctCacheArrow;

	@BindView(idName = "ac_pull_refresh_scrollview", rid = R.id.class)
	private PullToRefreshScrollView acPullRefreshScrollView;// PullRefreshScrollView

	/**
	 * The inner ScrollView, taken from the pull-to-refresh wrapper in initWidget.
	 */
	ScrollView acScrollView;// 中间多部滚动的view

	/**
	 * One Account instance reused by every refresh; each successful response overwrites its json
	 * and ck before it is saved again.
	 */
	private final Account data = new Account();

	/**
	 * kjframe 网络请求框架组件
	 */
	private KJHttp kjh;
	/**
	 * Local database holding Account rows keyed by ck; they serve as the offline copy shown before
	 * the network answers.
	 */
	private KJDB kjdb;
	/**
	 * 本服务器域名
	 */
	private String protocol_host;

	@Override
	public void setRootView() {
		setContentView(R.layout.myaccount_layout);
	}

	@Override
	public void initData() {
		super.initData();
		// The request client is built with delay caching off; onFinish also removes the cached
		// entry for the post URL.
		HttpConfig config = new HttpConfig();
		config.useDelayCache = false;
		kjh = new KJHttp(config);

		kjdb = KJDB.create();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		acPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// A refresh reruns the whole load; its onFinish calls onRefreshComplete to
						// end the pull indicator.
						ininViewData();
					}
				});
		acScrollView = acPullRefreshScrollView.getRefreshableView();

		ininViewData();// 获取个人信息

		// The title may be replaced by a name looked up for function code "05", with the layout's
		// current text passed in.
		String mineTitle = Util.getFunctionNameByCode("05", iTopTitle.getText()
				.toString());
		iTopTitle.setText(mineTitle);

		if (Util.isDownloadable()) {
			ctCacheArrow.setVisibility(View.VISIBLE);
		} else {
			ctCacheArrow.setVisibility(View.GONE);
		}

		// 创建注册上下文菜单
		registerForContextMenu(headImg);
		// Under the isCNPC flag the whole feedback block is hidden.
		if (Util.isCNPC) {
			layoutSuggest.setVisibility(View.GONE);
		}
	}

	/**
	 * 创建上下文菜单
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View source,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu supplies the photo_camera and photo_gallery items handled in
		// onContextItemSelected.
		MenuInflater inflator = new MenuInflater(this);
		inflator.inflate(R.menu.my_photo_menu, menu);
	}

	/**
	 * 上下文菜单点击事件
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Returns true for any item, so the selection is consumed even when neither id matches.
		if (item.getItemId() == R.id.photo_camera) {
			takePhoto();
		} else if (item.getItemId() == R.id.photo_gallery) {
			pickPhoto();
		}
		return true;
	}

	/**
	 * 初始化数据
	 */
	private void ininViewData() {
		// Mode 0 is MODE_PRIVATE; this file supplies protocol_host, ck and username here.
		final SharedPreferences settings = getSharedPreferences("setting", 0);
		String defaultHostUrl = getResources().getString(R.string.defult_protocol)
				+ getResources().getString(R.string.defult_host);
		// The avatar URL is host + pic_service_url + ck + "&r=" + a random UUID; the random suffix
		// gives every load a new URL, so the image loader cannot reuse a cached picture for it.
		String url = settings.getString("protocol_host", defaultHostUrl)
				+ getResources().getString(R.string.pic_service_url)
				+ settings.getString("ck", "");
		url += "&r=" + UUID.randomUUID().toString();
		ImageLoader.getInstance().displayImage(url, headImg,
				ImageLoaderUtils.CACHE_OPTIONS);

		acUsernameTextView.setText(settings.getString("username", ""));
		// Unlike the avatar URL above, ck defaults to null here, so a missing ck is sent as the
		// text "null" in the header and query.
		final String ck = settings.getString("ck", null);
		// Kept in a field because logout and doSetPhoto build their URLs from it; it has no
		// default here.
		protocol_host = settings.getString("protocol_host", null);
		// ck, svc and fn are sent both as headers and again as query parameters in postUrl.
		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		String svcString = getResources().getString(R.string.myaccount_service);
		params.putHeaders("svc", svcString);
		params.putHeaders("fn", "");

		final String postUrl = protocol_host
				+ getResources().getString(R.string.service_url) + "?ck="
				+ ck + "&svc=" + svcString + "&fn=";

		// Cached values are shown first so the labels are filled while the request runs; a
		// successful response overwrites them.
		showCacheData(ck);

		kjh.jsonPost(postUrl, params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String resultStr) {
				// An empty body only shows a toast; the labels keep the cached values.
				if (Util.isEmpty(resultStr)) {
					Toast.makeText(getApplicationContext(),R.string.server_callback_none,Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject obj = EscapeUnescapeHelper
								.parseJSONObject(resultStr);
						// A missing status counts as 0, a failure; if msg is then absent,
						// getString throws and the catch below shows the generic toast.
						int status = obj.optInt("status", 0);
						if (status == 0) {
							String msg = obj.getString("msg");
							Toast.makeText(getApplicationContext(), msg,
									Toast.LENGTH_SHORT).show();
						}
						else {
							// Old rows for this ck are deleted before saving, so the cache keeps
							// one row per ck and showCacheData reads its first match.
							kjdb.deleteByWhere(Account.class, " ck='"
									+ ck + "'");
							// The stored JSON is the unescaped response; showCacheData parses it
							// again with parseJSONObject.
							data.setJson(EscapeUnescapeHelper
									.unescape(resultStr));
							data.setCk(ck);
							kjdb.save(data);
							// The row is saved before "data" is read, so a response without "data"
							// is still cached but ends in the catch toast.
							JSONObject jsonObject = obj
									.getJSONObject("data");
							acPsnNameTextView.setText(jsonObject
									.optString("psnname"));
							acCompletedcountTextView.setText(jsonObject
									.optString("completedcount"));
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),R.string.server_callback_none,Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				// errorNo -1 is shown as a network error; any other code appears with its message,
				// e.g. "500:" followed by the message.
				if(errorNo==-1){
					Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), errorNo + ":" + strMsg, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				// Runs after success or failure: drops the cached response for this URL and stops
				// the refresh indicator.
				kjh.removeCache(postUrl);
				acPullRefreshScrollView.onRefreshComplete();
			}
		});
	}

	/**
	 * Fills the labels from the first cached Account row for ck; with no row, acJson stays "" and
	 * nothing changes, and a JSON error is only printed.
	 */
	@SuppressWarnings("static-access")
	private void showCacheData(String ck) {
		try {
			List<Account> acL = kjdb.findAllByWhere(Account.class,
					" ck='" + ck + "'");
			String acJson = "";
			if (acL.size() > 0) {
				acJson = acL.get(0).getJson();
			}

			if (!Util.isEmpty(acJson)) {
				JSONObject jsonObject = EscapeUnescapeHelper.parseJSONObject(
						acJson).getJSONObject("data");
				acPsnNameTextView.setText(jsonObject.optString("psnname"));
				acCompletedcountTextView.setText(jsonObject
						.optString("completedcount"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void widgetClick(View v) {
		// The chain compares the view id against each bound clickable view; an id with no match
		// does nothing here.
		super.widgetClick(v);
		if (v.getId() == R.id.loginout) {
			// 注销
			logout();
		} else if (v.getId() == R.id.acClearnCacheLay) {
			// 清空缓存
			clearnAllCache();
		} else if (v.getId() == R.id.acCacheLay) {
			// 离线缓存
			showActivity(this, CourseDownloadManager.class);
		} else if (v.getId() == R.id.acAboutUsLay) {
			// 关于我们
			showActivity(this, AboutUsActivity.class);
		} else if (v.getId() == R.id.acSuggestLay) {
			//建议反馈
			showActivity(this, SuggestActivity.class);
		} else if (v.getId() == R.id.acFavoriteLay) {
			// 我的收藏
			Intent intentFav = new Intent();
			// The action extra selects what MyCourseActivity lists: 2 here for favorites, 1 below
			// for history.
			intentFav.putExtra("action", 2);
			intentFav.setClass(aty, MyCourseActivity.class);
			aty.startActivity(intentFav);
		} else if (v.getId() == R.id.acHistoryLay) {
			// 历史记录
			Intent intentHis = new Intent();
			intentHis.putExtra("action", 1);
			intentHis.setClass(aty, MyCourseActivity.class);
			aty.startActivity(intentHis);
		} else if (v.getId() == R.id.acheadLayout
				|| v.getId() == R.id.headImg) {
			// 修改头像的点击事件
			headImg.showContextMenu();
		}
	}

	/**
	 * 注销
	 */
	public void logout() {
		// The listener does the logout once the dialog is confirmed.
		ViewInject.create().getExitDialog(this,
				getResources().getString(R.string.acLogoutText),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings = getSharedPreferences(
								"setting", 0);
						SharedPreferences.Editor editor = settings.edit();
						// Only ck is removed; protocol_host and username stay, and the logout
						// requests below still use protocol_host.
						editor.remove("ck");
						editor.commit();
						// Both logout requests use empty callbacks, so their results are ignored
						// and the screen switches to login without waiting.
						kjh.get(protocol_host + "/mlearn/login.logout.f",
								new HttpCallBack() {
								});
						kjh.get(protocol_host + "/delearn/scurity.logout.f",
								new HttpCallBack() {
								});
						KJLoger.log("logout", protocol_host+ "/mlearn/login.logout.f");
						NotificationManager.unregJPushAlias(MyAccountActivity.this);
						showActivity(MyAccountActivity.this,
								LoginActivity.class);
						// Finishing keeps Back on the login screen from returning to this page.
						finish();
					}
				});
	}

	/**
	 * 清空缓存
	 */
	public void clearnAllCache() {
		ViewInject.create().getExitDialog(this,
				getResources().getString(R.string.acSureClearnAllCacheText),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Clears the image loader's disk and memory caches, so the avatar and
						// other images are fetched again.
						ImageLoader.getInstance().clearDiscCache();
						ImageLoader.getInstance().clearDiskCache();
						ImageLoader.getInstance().clearMemoryCache();

						// Every entry in the "history_strs" preferences is removed.
						SharedPreferences sp = getSharedPreferences(
								"history_strs", 0);
						sp.edit().clear().commit();

						// A default KJHttp clears the request cache; the Account rows in kjdb are
						// not touched, so the cached profile still appears.
						KJHttp kjh = new KJHttp();
						kjh.cleanCache();

					}
				});
	}

	/**
	 * Window in milliseconds within which a second Back press sends the app home.
	 */
	private long waitTime = 2000;
	private long touchTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			// 捕获返回键按下的事件
			long currentTime = System.currentTimeMillis();
			// Example: touchTime 0, press at 10000 gives 10000 ≥ 2000, so a toast shows and
			// touchTime becomes 10000; a press at 11500 gives 1500 and goes home; a press at 12500
			// would give 2500 and toast again.
			if ((currentTime - touchTime) >= waitTime) {
				Toast.makeText(this.getApplicationContext(),
						R.string.exit_msg, Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			} else {
				// 把活动页面放置到后台
				SystemTool.goHome(this);
			}

			// Back is always reported as handled; other keys go to the superclass.
			isExit = true;
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}

		return isExit;
	}

	/**
	 * For the camera it is the file the picture is written to; for the gallery it is the URI the
	 * picker returned.
	 */
	private Uri photoUri;

	/** Keeps photoUri if the screen is recreated while the camera app runs. */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera target so doSetPhoto can read it after the activity is recreated; it
		// is null if none was saved.
		photoUri = savedInstanceState.getParcelable("photoUri");
	}

	private void takePhoto() {
		// The camera is started only when external storage is mounted; otherwise the confirm_sd
		// toast shows.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Date date = new Date(System.currentTimeMillis());
			// The quoted literal gives "IMG" followed by "_" plus date and time digits, with
			// ".jpg" added below.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"'IMG'_yyyyMMdd_HHmmss");
			String fileName = dateFormat.format(date) + ".jpg";
			String mPhotoPath = "mnt/sdcard/DCIM/Camera/" + fileName;
			File mPhotoFile = new File(mPhotoPath);
			// The file is created in advance; if that fails a toast shows and the camera is not
			// started.
			if (!mPhotoFile.exists()) {
				try {
					mPhotoFile.createNewFile();
				} catch (IOException e) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.cannot_save_image),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			photoUri = Uri.fromFile(mPhotoFile);
			// With EXTRA_OUTPUT the camera writes to this file, which is why the camera branch of
			// doSetPhoto reads photoUri rather than the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			// Request code 1 is the camera; doSetPhoto treats every code except 2 as the camera.
			startActivityForResult(intent, 1);

		} else {
			Toast.makeText(this, getResources().getString(R.string.confirm_sd),
					Toast.LENGTH_LONG).show();
		}
	}

	private void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 2 marks a gallery pick in doSetPhoto.
		startActivityForResult(intent, 2);
	}

	/**
	 * Builds the bitmap to display and an InputStream to upload from the same image, then starts
	 * the upload.
	 */
	private void doSetPhoto(int requestCode, Intent data) {
		Bitmap bitmap = null;
		InputStream is = null;

		// 2：从相册选取，其余：拍照
		if (requestCode == 2) {
			if (data == null) {
				Toast.makeText(this,
						getResources().getString(R.string.wrong_image),
						Toast.LENGTH_LONG).show();
				return;
			}
			photoUri = data.getData();
			if (photoUri == null) {
				Toast.makeText(this,
						getResources().getString(R.string.wrong_image),
						Toast.LENGTH_LONG).show();
				return;
			}

			try {
				is = getContentResolver().openInputStream(photoUri);
				// A second stream is opened for decoding, so `is` stays unread for the upload.
				InputStream decodeIs = getContentResolver().openInputStream(photoUri);
				bitmap = BitmapFactory.decodeStream(decodeIs);
				decodeIs.close();
			} catch (Exception e) {
				// Here the path from the DATA column is decoded, but the wrong_image toast still
				// shows and the method returns, so no upload starts.
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(photoUri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				bitmap = BitmapFactory.decodeFile(path);
				Toast.makeText(this,
						getResources().getString(R.string.wrong_image),
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			// Only paths ending in .png or .jpg, in any case, are accepted; e.g. "IMG_x.JPG"
			// passes and ".jpeg" is refused.
			String picPath = photoUri.getPath();
			if (picPath != null
					&& (picPath.toLowerCase().endsWith(".png") || picPath
							.toLowerCase().endsWith(".jpg"))) {
				bitmap = BitmapFactory.decodeFile(picPath);
				try {
					is = new FileInputStream(picPath);
				} catch (FileNotFoundException e) {
					Toast.makeText(this,
							getResources().getString(R.string.wrong_image),
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.wrong_image),
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		// 更改图像在本地显示
		headImg.setImageBitmap(bitmap);

		// The server file name is a random UUID plus ".jpg", whatever the source format.
		String fileName = UUID.randomUUID().toString() + ".jpg";
		// 更改图像在服务器上显示
		SharedPreferences settings = getSharedPreferences("setting", 0);
		String ck = settings.getString("ck", null);
		// The upload URL is built from protocol_host and the ck now stored in preferences.
		String uploadUrl = protocol_host + "/mlearn/picupload.f?ct=android&ck="
				+ ck;
		Toast.makeText(this,
				getResources().getString(R.string.uploading_pic),
				Toast.LENGTH_LONG).show();
		// 上传文件
		final Bitmap finalBitmap = bitmap;
		final Activity activity = this;
		PhotoUploadUtil uploadUtil = PhotoUploadUtil.getInstance();
		uploadUtil
				.setOnUploadProcessListener(new PhotoUploadUtil.OnUploadProcessListener() {

					public void onUploadProcess(int uploadSize) {
					}

					public void onUploadDone(final int responseCode,
							final String message) {
						// The result is handled through runOnUiThread because views and toasts are
						// updated.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// A responseCode of 1 counts as success; any other value is a
								// failure.
								if (responseCode == 1) {
									headImg.setImageBitmap(finalBitmap);
									Toast.makeText(
											activity,
											getResources()
													.getString(
															R.string.pic_uploaded),
											Toast.LENGTH_LONG).show();
								} else {
									String errorMsg = getResources()
											.getString(R.string.upload_failed);
									// Example: message "timeout" gives the upload_failed text
									// followed by "原因：timeout"; a null or empty message adds
									// nothing.
									if (message != null && message.length() > 0)
										errorMsg += "原因：" + message;
									Toast.makeText(activity, errorMsg,
											Toast.LENGTH_LONG).show();
									// 向蒲公英报告错误
									// Failed uploads are also sent to the crash service as caught
									// exceptions, with the message shown to the user.
									PgyCrashManager.reportCaughtException(
											MyAccountActivity.this, new Exception(errorMsg));
								}
							}
						});
					}

					public void initUpload(int fileSize) {
					}
				});
		// The stream opened above is the upload body, sent under the random file name to
		// uploadUrl.
		uploadUtil.uploadFile(is, fileName, "image", uploadUrl, null);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选择照片得到图片路径后的事件
		if (resultCode == RESULT_OK) {
			doSetPhoto(requestCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
