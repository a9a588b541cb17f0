/*
 * Builds the app's home screen: an auto-advancing slider with page indicators, horizontal lists of
 * the user's courses and recommended courses, and module sections built at run time from the
 * server's data. On start, initWidget reads the stored session values and calls initMainData,
 * which first draws any cached response and then posts a request to the main service. Each
 * response goes through parseMainJSON, which fills the shared JSON arrays and Util.mainJSON, then
 * through refreshUpdate, and refreshViews rebuilds the views from those arrays. Broadcast intents
 * can later reload the course list or patch one course's progress in place.
 */
package cn.com.calvonix.mlearn.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.adapter.MainModuleAdapter;
import cn.com.calvonix.mlearn.adapter.MyCoursesAdapter;
import cn.com.calvonix.mlearn.adapter.RecommendsAdapter;
import cn.com.calvonix.mlearn.adapter.SliderAdapter;
import cn.com.calvonix.mlearn.receiver.NotificationManager;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.Util;
import cn.com.calvonix.mlearn.view.HorizontalListView;
import cn.com.calvonix.mlearn.view.SliderViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.http.Request;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.ui.ViewInject;
import org.kymjs.kjframe.utils.DensityUtils;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.SystemTool;

/**
 * Acts as its own ViewPager page listener so the indicator dots follow the slider. Broadcast
 * intents reach it through processCostomMsg.
 */
public class IndexActivity extends CourseMessageReceiverActivity implements ViewPager.OnPageChangeListener {

	@BindView(idName = "my_viewpager", rid = R.id.class)
	private SliderViewPager iSliderViewpager;
	/**
	 * Overwritten with the pager's current item each time the handler runs, before advancing.
	 */
	private int index = 0;
	private SliderAdapter sliderAdapter = null;

	@BindView(idName = "iHMyCoursesListView", rid = R.id.class)
	private HorizontalListView iHMyCoursesListView;
	@BindView(idName = "iHRecommendCoursesListView", rid = R.id.class)
	private HorizontalListView iHRecommendCoursesListView;

	@BindView(idName = "iMainBody", rid = R.id.class)
	private LinearLayout llMain;

	@BindView(idName = "ctMyCourseTitle", rid = R.id.class)
	private TableLayout ctMyCourseTitle;// 我的课程标题

	/**
	 * Number of slides that have indicator dots. It is set to 1 when there are no slides, because
	 * the blank placeholder image takes their place.
	 */
	private int slideLen;

	private SharedPreferences settings;
	private String ck;
	private KJHttp kjh;

	private HttpParams params;

	private MyCoursesAdapter mAdapter;
	private RecommendsAdapter rAdapter;
	private String mainSvcUrl;
	private String protocol_host;

	@BindView(idName = "top_title", rid = R.id.class)
	private TextView iTopTitle;

	@BindView(click = true, idName = "iMyCoursesTitle", rid = R.id.class)
	private TextView iMyCoursesTitle;
	@BindView(click = true, idName = "iRecommendCoursesTitle", rid = R.id.class)
	private TextView iRecommendCoursesTitle;

	/**
	 * These arrays start empty and are replaced only when a response contains the matching key. A
	 * response without "slides", for example, keeps the previous slides. The click listeners index
	 * into the same arrays.
	 */
	private JSONArray slidesDataArray = new JSONArray();
	private JSONArray myCoursesDataArray = new JSONArray();
	private JSONArray recommendsDataArray = new JSONArray();
	private JSONArray customModDataArray = new JSONArray();

	@BindView(click = true, idName = "btnsearch", rid = R.id.class)
	private ImageButton iBtnsearch;

	@BindView(idName = "ll_indicator", rid = R.id.class)
	private LinearLayout ll_indicator;

	@BindView(click = true, idName = "iMyCoursesMore", rid = R.id.class)
	private Button iMyCourseMore;

	@BindView(click = true, idName = "btnGotoAllCourses", rid = R.id.class)
	private Button btnGotoAllCourses;

	@BindView(click = true, idName = "btnGotoTeachers", rid = R.id.class)
	private Button btnGotoTeachers;

	@BindView(click = true, idName = "btnGotoNews", rid = R.id.class)
	private Button btnGotoNews;

	@BindView(click = true, idName = "btnGotoTop10Students", rid = R.id.class)
	private Button btnGotoTop10Students;

	private int[] imgs;

	/**
	 * Message 2 drives the auto-scroll loop. Each run moves the pager one item forward and queues
	 * another message 2 for 2000 ms later, so the loop runs until onDestroy removes the pending
	 * message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 获取msg的编码
			int what = msg.what;
			// 根据不同的编号显示不同的view
			index = iSliderViewpager.getCurrentItem();

			switch (what) {
			case 2:
				iSliderViewpager.setCurrentItem(index + 1);
				handler.sendEmptyMessageDelayed(2, 2000);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void setRootView() {
		setContentView(R.layout.index_layout);

	}

	@Override
	public void initData() {

		super.initData();
		// TIMEOUT is a static field, so the 60000 ms value applies to every HttpConfig and not
		// only to this one.
		HttpConfig config = new HttpConfig();
		HttpConfig.TIMEOUT = 1000 * 60;
		// 缓存上限7天
		config.cacheTime = 60 * 24 * 7;
		// One KJHttp instance serves every request on this screen, and it must exist before
		// initWidget runs showCacheData or requestData.
		kjh = new KJHttp(config);
	}

	@Override
	public void initWidget() {
		super.initWidget();

		settings = getSharedPreferences("setting", MODE_PRIVATE);

		// The session key read here is put into every request, both as a header and in the URL
		// query.
		ck = settings.getString("ck", null);
		protocol_host = settings.getString("protocol_host", null);
		// When the stored host equals one particular value, both the host and protocol_host
		// preferences are rewritten, and protocol_host is updated in memory before any URL is
		// built.
		if (settings.getString("host", null).equalsIgnoreCase("elearning.oldhost.example")) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("host", "elearning.newhost.example");
			protocol_host = "https://elearning.newhost.example";
			editor.putString("protocol_host", protocol_host);
			editor.commit();
		}

		// Pulling down runs the same request as startup. The spinner stops in onFinish.
		iPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				requestData();
			}
		});
		iScrollView = iPullRefreshScrollView.getRefreshableView();
		iHMyCoursesListView.setOnItemClickListener(new MyCoursesItemClickListener());
		iHRecommendCoursesListView.setOnItemClickListener(new RecommendsItemClickListener());

		if (Util.isCNPC) {
			btnGotoTeachers.setVisibility(View.GONE);
		}

		// This must come last, because it uses protocol_host, ck and the list listeners set above.
		initMainData();

	}

	private void initMainData() {
		int mScreenWidth = DensityUtils.getScreenW(this);
		// The slider height follows the screen width at a fixed ratio. For example, a width of
		// 1080 px gives 1080 / 2.8846153846153846 = 374.4, which becomes 374 px.
		int sliderHeight = (int) (mScreenWidth / 2.8846153846153846);

		iSliderViewpager.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth, sliderHeight));

		// The same params object and mainSvcUrl serve both the cache lookup and the network
		// request. The cache is read by that URL plus params, so the two must match.
		params = new HttpParams();
		params.putHeaders("ck", ck);

		String svcString = getResources().getString(R.string.main_service);
		params.putHeaders("svc", svcString);

		mainSvcUrl = protocol_host + getResources().getString(R.string.service_url) + "?ck=" + ck + "&svc="
				+ svcString + "&required=" + "mycourses,recommends";

		// Cached data is drawn first so the screen is filled while the network request is running.
		showCacheData();

		requestData();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);

		// Only buttons bound with click = true reach this switch, and each one opens its own
		// activity.
		switch (v.getId()) {
		case R.id.btnsearch:
			showActivity(this, SearchActivity.class);
			break;
		case R.id.iMyCoursesMore:
			showActivity(this, MyCourseActivity.class);
			break;
		case R.id.btnGotoNews:
			showActivity(this, AllNewsActivity.class);
			break;
		case R.id.btnGotoAllCourses:
			showActivity(this, FolderDetailActivity.class);
			break;
		case R.id.btnGotoTeachers:
			showActivity(this, AllTeachersActivity.class);
			break;
		case R.id.btnGotoTop10Students:
			showActivity(this, TopStudentsActivity.class);
			break;
		}
	}

	/**
	 * 
	 * @Description: 检测版本升级
	 * @throws JSONException
	 */

	private void refreshUpdate() throws Resources.NotFoundException, JSONException {

		// Reads Util.mainJSON rather than a parameter, so it only makes sense right after
		// parseMainJSON has stored the latest response.
		boolean forceUpdate = true;
		if (Util.mainJSON.getJSONObject("data").has("androidupdateInfo")) {
			JSONObject androidUpdateInfo = Util.mainJSON.getJSONObject("data").getJSONObject("androidupdateInfo");
			int serverBuildno = androidUpdateInfo.optInt("buildno");
			int clientBuildno = SystemTool.getAppVersionCode(this);
			forceUpdate = androidUpdateInfo.optInt("forced") == 1;
			// A prompt appears only when the server's build number is strictly higher. For
			// example, server 12 against client 10 shows it, while 10 against 10 does nothing.
			if (serverBuildno > clientBuildno) {
				String info = androidUpdateInfo.optString("info");

				// 必须升级则用全屏的alert view
				if (forceUpdate) {
					Button btnUpdate = new Button(this);
					btnUpdate.setText(getResources().getString(R.string.btnUpdate));
					btnUpdate.setOnClickListener(new OnUpdateButtonClickListener());
					ViewInject.create().getDialogView(this, info, btnUpdate);

				} else {// 可以忽略则用alert dialog
					ViewInject.create().getExitDialog(this, info, new OnUpdateButtonClickListener());
				}

			}
		}
		return;
	}

	/**
	 * 
	 * @Description: 解析mainJSON
	 * @param mainJSON
	 * @throws JSONException
	 */
	private void parseMainJSON(JSONObject mainJSON) throws JSONException {
		// Stored globally first, because refreshUpdate reads this object and not the arguments it
		// was given.
		Util.mainJSON = mainJSON;
		// Tab titles are refreshed only when this screen is hosted inside MainTabActivity and the
		// data has a "functions" object. The current title text is passed along to the name
		// lookup.
		if (this.getParent() instanceof MainTabActivity && mainJSON.getJSONObject("data").has("functions")) {
			MainTabActivity mainTabActicity = (MainTabActivity) this.getParent();

			mainTabActicity.refreshTabTitles(mainJSON.getJSONObject("data").getJSONObject("functions"));
			String indexTitle = Util.getFunctionNameByCode("01", iTopTitle.getText().toString());
			iTopTitle.setText(indexTitle);

		}
		if (mainJSON.getJSONObject("data").has("slides")) {
			slidesDataArray = mainJSON.getJSONObject("data").getJSONArray("slides");

		}
		if (mainJSON.getJSONObject("data").has("mycourses")) {
			myCoursesDataArray = mainJSON.getJSONObject("data").getJSONArray("mycourses");
			// Each new course list is also passed to the notification helper, so notifications
			// follow the same data as the list.
			NotificationManager.refreshCourseNotification(this, myCoursesDataArray);
		}
		if (mainJSON.getJSONObject("data").has("recommends")) {
			recommendsDataArray = mainJSON.getJSONObject("data").getJSONArray("recommends");
		}
		if (mainJSON.getJSONObject("data").has("modules")) {
			customModDataArray = mainJSON.getJSONObject("data").getJSONArray("modules");
		}
		// The host id is saved to the same "setting" preferences that hold ck and the host.
		if (mainJSON.getJSONObject("data").has("hostid")) {
			String hostId = mainJSON.getJSONObject("data").getString("hostid");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("hostid", hostId);
			editor.commit();
		}
	}

	/**
	 * 
	 * @Description: 更新Views
	 */
	private void refreshViews() {
		// The slider adapter and the indicator dots are always rebuilt, even when the slide array
		// is unchanged.
		initSlideViewAdapter(slidesDataArray);
		sliderAdapter.notifyDataSetChanged();

		// A new adapter is built on every refresh. When the list is empty, both the list and its
		// title are hidden instead of leaving an empty row.
		if (myCoursesDataArray != null && myCoursesDataArray.length() > 0) {
			mAdapter = new MyCoursesAdapter(getBaseContext(), myCoursesDataArray);
			iHMyCoursesListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			iHMyCoursesListView.setVisibility(View.VISIBLE);
			ctMyCourseTitle.setVisibility(View.VISIBLE);
		} else {
			iHMyCoursesListView.setVisibility(View.GONE);
			ctMyCourseTitle.setVisibility(View.GONE);
		}

		if (recommendsDataArray != null && recommendsDataArray.length() > 0) {
			rAdapter = new RecommendsAdapter(getBaseContext(), recommendsDataArray);
			iHRecommendCoursesListView.setAdapter(rAdapter);
			rAdapter.notifyDataSetChanged();
			iHRecommendCoursesListView.setVisibility(View.VISIBLE);
			iRecommendCoursesTitle.setVisibility(View.VISIBLE);
		} else {
			iHRecommendCoursesListView.setVisibility(View.GONE);
			iRecommendCoursesTitle.setVisibility(View.GONE);
		}

		// With no modules, every dynamic section is removed, so modules from an earlier response
		// do not stay on screen.
		if (customModDataArray != null && customModDataArray.length() > 0) {
			insertModule(customModDataArray);
		} else {
			llMain.removeAllViews();
		}
	}

	private void requestData() {
		// 不记录带ck的完整地址
		KJLoger.log("postUrl", protocol_host + getResources().getString(R.string.service_url));

		Request request = kjh.jsonPost(mainSvcUrl, params, true, new HttpCallBack() {

			@Override
			public void onSuccess(String resultStr) {
				super.onSuccess(resultStr);
				if (Util.isEmpty(resultStr)) {
					Toast.makeText(getApplicationContext(), R.string.server_callback_none, Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
						// A missing "status" counts as 0, so such a response shows its "msg" as an
						// error. A missing "msg" throws JSONException, which ends up in the
						// generic catch below.
						int status = obj.optInt("status", 0);
						if (status == 0) {
							String msg = obj.getString("msg");
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							// 没有内容
						} else {

							// Parsing must come before refreshUpdate, which reads the
							// Util.mainJSON set by parseMainJSON.
							parseMainJSON(obj);
							refreshUpdate();

						}

					} catch (Exception e) {
						KJLoger.log("Exception", e.toString());
						Toast.makeText(getApplicationContext(), R.string.server_callback_none, Toast.LENGTH_SHORT)
								.show();
					}
				}

			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log("errorNo", errorNo + "--" + strMsg);
				// An error number of -1 shows the generic network message. Any other number is
				// shown raw as "number:message".
				if (errorNo == -1) {
					Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), errorNo + ":" + strMsg, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, so a failed request redraws whatever the
				// arrays already hold and still stops the pull-to-refresh spinner.
				refreshViews();
				iPullRefreshScrollView.onRefreshComplete();
			}
		});
		// After the request is queued, the cache entry under this request's key is invalidated.
		String cacheKey = request.getCacheKey();
		kjh.getConfig().mCache.invalidate(cacheKey, true);

	}

	private void showCacheData() {

		String stringCache;
		try {
			// mainSvcUrl为url地址+参数
			stringCache = kjh.getStringCache(mainSvcUrl, params);
			KJLoger.log("showCacheSliderData:", stringCache);
			// An empty cache does nothing. A cached body runs through the same parse-and-redraw
			// path as a live response, but refreshUpdate is not called.
			if (!Util.isEmpty(stringCache)) {
				JSONObject obj = EscapeUnescapeHelper.parseJSONObject(stringCache);
				parseMainJSON(obj);
				refreshViews();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * One listener serves both update prompts: the dialog button for optional updates and the
	 * plain button in the full-screen view for forced updates. Both open the URL from
	 * Util.getUpdateUrl in a viewer that handles ACTION_VIEW.
	 */
	class OnUpdateButtonClickListener implements DialogInterface.OnClickListener, View.OnClickListener {

		private void goUpdate() {
			String url = Util.getUpdateUrl();// 可以根据具体的额业务进行判断，以处理是要jump网页还是下载apk
			Intent intent = new Intent(Intent.ACTION_VIEW);// 去浏览器打开更新地址网页
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			goUpdate();

		}

		@Override
		public void onClick(View v) {
			goUpdate();

		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Pager positions can exceed the number of slides, so the modulo maps them back to a dot.
		// For example, with 3 slides, position 7 lights dot 1 and dims dots 0 and 2.
		for (int i = 0; i < slideLen; i++) {
			if (i == position % slideLen) {
				ImageView view = (ImageView) ll_indicator.getChildAt(i);
				view.setImageResource(R.drawable.indicator_select);
			} else {
				ImageView view = (ImageView) ll_indicator.getChildAt(i);
				view.setImageResource(R.drawable.indicator_nomal);
			}
		}

	}

	@SuppressLint("InflateParams")
	private void initSlideViewAdapter(JSONArray slidesDataArray) {

		// A single blank image stands in when the response has no slides.
		imgs = new int[] { R.drawable.blank_slide };

		if (slidesDataArray != null) {
			slideLen = slidesDataArray.length();
		} else {
			slideLen = 0;
		}
		// A new loop is started only when no message 2 is pending and the activity is not
		// destroyed, so repeated refreshes do not stack several timers that advance the pager
		// faster.
		boolean needSendMsg = false;
		if (!handler.hasMessages(2) && !isDestroyed()) {
			needSendMsg = true;
		}

		if (slideLen == 0) {
			slideLen = imgs.length;
			sliderAdapter = new SliderAdapter(getApplicationContext(), imgs);
		} else {
			sliderAdapter = new SliderAdapter(getApplicationContext(), slidesDataArray);
		}

		iSliderViewpager.setInfinateAdapter(handler, sliderAdapter);
		// With one slide, which includes the blank placeholder, auto-scroll never starts.
		if (slideLen > 1 && needSendMsg)
			handler.sendEmptyMessageDelayed(2, 2000);

		iSliderViewpager.setOnPageChangeListener(this);

		// The dots are rebuilt to match slideLen, and only the first dot starts selected, on the
		// assumption that the pager shows the first slide.
		ll_indicator.removeAllViews();
		for (int i = 0; i < slideLen; i++) {
			ImageView view = (ImageView) getLayoutInflater().inflate(R.layout.indcator, null, false);
			view.setPadding(5, 0, 5, 0);
			ll_indicator.addView(view);
		}
		if (ll_indicator.getChildCount() > 0) {
			ImageView view = (ImageView) ll_indicator.getChildAt(0);
			view.setImageResource(R.drawable.indicator_select);
		}

	}

	/**
	 * Two presses of Back within this many milliseconds send the app home.
	 */
	private long waitTime = 2000;
	private long touchTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			if (KeyEvent.KEYCODE_BACK == keyCode) {
				long currentTime = System.currentTimeMillis();
				// For example, a press at t = 10000 shows the toast and records the time. A second
				// press at 11500 (1500 < 2000) goes home, while a press at 12500 only shows the
				// toast again. Either way the event is consumed and the activity is not finished.
				if ((currentTime - touchTime) >= waitTime) {
					Toast.makeText(getApplicationContext(), R.string.exit_msg, Toast.LENGTH_SHORT).show();
					touchTime = currentTime;
				} else {
					SystemTool.goHome(this);
				}

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The adapter is told its data changed so the course items redraw with current values when
		// the screen returns.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onDestroy() {
		// Removing the pending message stops the auto-scroll loop, which would otherwise keep
		// posting to a destroyed activity's pager.
		handler.removeMessages(2);
		super.onDestroy();
	}

	@Override
	protected void processCostomMsg(Intent intent) {

		// A received message reloads the course list only after a first adapter exists, meaning a
		// non-empty list has been shown once.
		if ("cn.com.calvonix.mlearn.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
			if (mAdapter != null) {
				loadMyCourses();
			}
		} else if ("cn.com.calvonix.mlearn.COURSE_PREOGRESS_ACTION".equals(intent.getAction())) {
			String progressInfo = intent.getStringExtra("progressinfo");
			JSONObject progressInfoJSON;
			try {
				progressInfoJSON = new JSONObject(progressInfo);
				String courseId = progressInfoJSON.optString("course_id");
				// The matching course's "percent" is changed in place inside the array the adapter
				// reads, so notifyDataSetChanged is enough and no new adapter is needed. The loop
				// stops at the first course whose id matches.
				if (myCoursesDataArray != null) {
					JSONObject course;
					for (int i = 0; i < myCoursesDataArray.length(); i++) {
						course = myCoursesDataArray.getJSONObject(i);
						if (course.optString("id").equals(courseId)) {
							String percent = progressInfoJSON.optString("percent");
							course.put("percent", percent);
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			} catch (JSONException e) {
				KJLoger.debug(e.getMessage());
			}

		}
	}

	/**
	 * Fetches only the unfinished courses from the course service and replaces myCoursesDataArray
	 * and mAdapter. Unlike refreshViews, it leaves the list's visibility unchanged.
	 */
	private void loadMyCourses() {
		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		String svcString = getResources().getString(R.string.mycourse_service);
		params.putHeaders("svc", svcString);
		params.putHeaders("fn", "getUnfinished");

		// The "_t" timestamp makes every URL different, so each call asks the server again instead
		// of matching an earlier URL.
		String postUrl = protocol_host + getResources().getString(R.string.service_url) + "?ck=" + ck + "&svc="
				+ svcString + "&coursemore=true" + "&fn=getUnfinished" + "&_t="
				+ Calendar.getInstance().getTimeInMillis();

		// send post
		kjh.jsonPost(postUrl, params, true, new HttpCallBack() {

			@Override
			public void onSuccess(String resultStr) {
				super.onSuccess(resultStr);

				if (Util.isEmpty(resultStr)) {
					Toast.makeText(getApplicationContext(), R.string.server_callback_none, Toast.LENGTH_SHORT).show();
				} else {
					try {

						JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
						int status = obj.optInt("status", 0);
						if (status == 0) {
							String msg = obj.getString("msg");
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

						} else {
							KJLoger.log("initFolderCourses:", resultStr);
							// data可能是带courses字段的json对象，也可能是json数组
							// 这里做兼容处理，所以先判断一下返回的分类数据中有没有该字段
							if (obj.optJSONObject("data") != null && obj.optJSONObject("data").has("courses")) {
								myCoursesDataArray = obj.getJSONObject("data").getJSONArray("courses");
							} else {
								myCoursesDataArray = obj.getJSONArray("data");
							}
							mAdapter = new MyCoursesAdapter(getBaseContext(), myCoursesDataArray);
							iHMyCoursesListView.setAdapter(mAdapter);
							mAdapter.notifyDataSetChanged();

						}

					} catch (Exception e) {
						KJLoger.log("folder_service  Exception:", e.toString());
						Toast.makeText(getApplicationContext(), R.string.server_callback_none, Toast.LENGTH_SHORT)
								.show();
					}
				}

			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				if (errorNo == -1) {
					Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), errorNo + ":" + strMsg, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private class MyCoursesItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// The position indexes the current myCoursesDataArray, which is the same array the
				// list's adapter was built from.
				JSONObject mOb = myCoursesDataArray.getJSONObject(position);
				showActivity(IndexActivity.this, CourseActivity.intentFor(getApplicationContext(), mOb));

			} catch (JSONException e) {
				KJLoger.log("JSONException", e.toString());
			}
		}
	}

	private class RecommendsItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				JSONObject mOb = recommendsDataArray.getJSONObject(position);
				showActivity(IndexActivity.this, CourseActivity.intentFor(getApplicationContext(), mOb));

			} catch (JSONException e) {
				KJLoger.log("JSONException", e.toString());
			}
		}
	}

	ScrollView iScrollView;

	@BindView(idName = "i_pull_refresh_scrollview", rid = R.id.class)
	private PullToRefreshScrollView iPullRefreshScrollView;

	/**
	 * Builds one section per module. Each inflated view gets fixed offsets from the module's id:
	 * for example, module id 5 gives the section 5, the title 1005, the list 1006 and the more
	 * button 1007.
	 */
	private void insertModule(JSONArray json) {
		if (json != null && json.length() > 0) {
			// 刷新时先清空页面
			llMain.removeAllViews();
			LayoutInflater mInflater = LayoutInflater.from(getBaseContext());
			for (int i = 0; i < json.length(); i++) {
				JSONObject jb;
				try {
					// An element that is not a JSON object ends the loop, so the sections already
					// added stay on screen and the rest are skipped.
					jb = (JSONObject) json.get(i);
				} catch (JSONException e1) {
					KJLoger.exception(e1);
					return;
				}
				int id = jb.optInt("id");
				View currentView = mInflater.inflate(R.layout.cusotom_module, llMain, false);
				llMain.addView(currentView);
				currentView.setId(id);
				// main modules title
				TextView tvTitle = (TextView) currentView.findViewById(R.id.iCustomModuleTitle);
				String modName = jb.optString("title");
				tvTitle.setText(modName);
				tvTitle.setId(id + 1000);
				tvTitle.setVisibility(View.VISIBLE);
				// 自定义模块滚动视图
				HorizontalListView lvModule = (HorizontalListView) currentView.findViewById(R.id.iHRCustomModuleTitle);
				JSONArray items = jb.optJSONArray("items");
				// Each listener keeps its own module's item array, so clicks resolve against that
				// module and not against a shared field.
				lvModule.setOnItemClickListener(new CustomModuleItemClickListener(items));
				lvModule.setId(id + 1001);
				lvModule.setVisibility(View.VISIBLE);
				// 设置适配器
				MainModuleAdapter mmAdapter = new MainModuleAdapter(getBaseContext(), items);
				lvModule.setAdapter(mmAdapter);
				mmAdapter.notifyDataSetChanged();
				// 课程更多按钮
				Button btnMore = (Button) currentView.findViewById(R.id.iModuleMore);
				btnMore.setId(id + 1002);
				btnMore.setOnClickListener(new OnModuleMoreClickListener(jb));
			}

		}
	}

	/**
	 * Holds one module's "items" array and opens the course found at the clicked position.
	 */
	private class CustomModuleItemClickListener implements AdapterView.OnItemClickListener {

		private JSONArray mJSON;

		public CustomModuleItemClickListener(JSONArray obj) {
			this.mJSON = obj;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				JSONObject mOb = (JSONObject) mJSON.get(position);
				showActivity(IndexActivity.this, CourseActivity.intentFor(getApplicationContext(), mOb));

			} catch (JSONException e) {
				KJLoger.log("JSONException", e.toString());
			}

		}

	};

	/**
	 * Opens the folder screen for one module, passing the module's "refid" as folder_id and its
	 * "title" as name.
	 */
	private class OnModuleMoreClickListener implements View.OnClickListener {

		private JSONObject json;

		public OnModuleMoreClickListener(JSONObject json) {
			this.json = json;
		}

		@Override
		public void onClick(View v) {
			if (json != null) {
				// 可能有多门课
				Intent intent = new Intent(getApplicationContext(), FolderDetailActivity.class);
				intent.putExtra("folder_id", json.optString("refid"));
				intent.putExtra("name", json.optString("title"));
				showActivity(IndexActivity.this, intent);
				return;
			}
		}

	};
}
