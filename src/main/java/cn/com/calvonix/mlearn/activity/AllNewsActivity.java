/*
 * Lists news items in a pull-to-refresh list and opens a tapped item's url in WebViewActivity.
 * initData builds the KJHttp client with a cache time that depends on the hour, and reads ck and
 * protocol_host from the "setting" preferences. initWidget then wires the pull listener, runs the
 * first refreshNews and sets the item click handler. Each refresh posts getAllNews, replaces
 * newsDataArray and the adapter on success, and ends the pull animation in onFinish. The item
 * handler reads newsDataArray, so taps do nothing until a reply with a non-zero status has
 * arrived.
 */
package cn.com.calvonix.mlearn.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.adapter.AllNewsAdapter;
import cn.com.calvonix.mlearn.utils.CatcheHelper;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.Util;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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

public class AllNewsActivity extends AbstractActivity {
	@BindView(click = true, idName = "btnBack", rid = R.id.class)
	protected Button btnBack;

	protected KJHttp kjh;
	protected SharedPreferences settings;
	protected String ck;
	protected String protocol_host;

	@BindView(idName = "allNewsListView", rid = R.id.class)
	protected PullToRefreshListView fPullToRefreshListView;
	/**
	 * Inner ListView of the pull-to-refresh widget; initPullRefreshView assigns it, and that has
	 * to happen before the click listener is attached.
	 */
	ListView fNewsListView;
	/**
	 * Items of the latest successful reply, indexed by list position minus one; null until the
	 * first such reply.
	 */
	private JSONArray newsDataArray =null;

	@Override
	public void setRootView() {
		setContentView(R.layout.all_news_layout);
	}

	@Override
	public void initData() {
		super.initData();
		HttpConfig config = new HttpConfig();
		// Hours 13 to 21 get a cache time of 100 and all other hours 400; at hour 12 the bound is
		// excluded, so 400 applies, and an unparsable hour falls back to 0 and so also to 400.
		int hour = StringUtils.toInt(StringUtils.getDataTime("HH"), 0);
		if (hour > 12 && hour < 22) {
			config.cacheTime = 100;
		} else {
			config.cacheTime = 400;
		}
		config.useDelayCache = true;
		kjh = new KJHttp(config);
		// refreshNews reads kjh, ck and protocol_host, so initData has to run before initWidget.
		settings = getSharedPreferences("setting", 0);
		ck = settings.getString("ck", null);
		protocol_host = settings.getString("protocol_host", null);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// Must come first: it sets fNewsListView, which the listener setup below dereferences.
		initPullRefreshView();
		refreshNews();
		fNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (newsDataArray != null) {
					try {
						// Position 0 is the pull-to-refresh header row, so the first news item
						// arrives as position 1 and maps to index 0; any position outside the
						// array makes getJSONObject throw, and the JSONException is only logged.
						JSONObject mOb = newsDataArray.getJSONObject(position-1);

						Intent it = new Intent(
								getApplicationContext(),
								WebViewActivity.class);
						// Both url and title are required; if either is missing, the handler stops
						// before starting WebViewActivity.
						String url = mOb.getString("url");						
						it.putExtra("action_url1",
								url);
						it.putExtra("desc", mOb.getString("title"));
						AllNewsActivity.this.showActivity(
								AllNewsActivity.this, it);
					} catch (JSONException e) {
						KJLoger.log("JSONException", e.toString());
					}

				}
			}
		});
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == R.id.btnBack) {
			this.finish();
		}
	}

	private void initPullRefreshView() {
		fPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshNews();
					}
				});
		fNewsListView = fPullToRefreshListView.getRefreshableView();
	}

	private void refreshNews() {
		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		String svcString = getResources().getString(
				R.string.news_service);
		String fnString = "getAllNews";
		params.putHeaders("svc", svcString);
		params.putHeaders("fn", fnString);
		String postUrl = protocol_host
				+ getResources().getString(R.string.service_url) + "?ck=" + ck
				+ "&svc=" + svcString + "&fn=" + fnString;
		// CatcheHelper.clearnCacheDataByUrl runs on this URL only when checkNet reports a
		// connection; offline it is skipped, and the cached request below works with whatever
		// KJHttp holds.
		if (SystemTool.checkNet(this)) {
			CatcheHelper.clearnCacheDataByUrl(postUrl, kjh,
					getApplicationContext());
		}
		kjh.jsonPost(postUrl, params, true, new HttpCallBack() {
			@Override
			public void onSuccess(String resultStr) {
				super.onSuccess(resultStr);
				if (Util.isEmpty(resultStr)) {
					toastNodata(getResources().getString(
							R.string.news_nodata));
				} else {

					try {
						JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
						// 1。获取status
						int status = obj.optInt("status", 0);
						// With a zero or missing status, the msg is toasted and the no-data notice
						// shown, while newsDataArray and the adapter keep what the last good reply
						// set.
						if (status == 0) {
							String msg = obj.getString("msg");
							Toast.makeText(
									AllNewsActivity.this.getApplicationContext(),
									msg, Toast.LENGTH_SHORT).show();
							toastNodata(getResources().getString(
									R.string.news_nodata));
						} else {
							// 2.获取data
							newsDataArray = obj.getJSONArray("data");
							// A new adapter is built for every successful reply instead of
							// updating the old one, so the list shows exactly the new array.
							AllNewsAdapter allNewsAdapter = new AllNewsAdapter(
									getBaseContext(), newsDataArray);
							fNewsListView.setAdapter(allNewsAdapter);
							allNewsAdapter.notifyDataSetChanged();
							// An empty array still replaces the list, leaving it blank, and shows
							// the no-data notice.
							if (newsDataArray.length() == 0) {
								toastNodata(getResources().getString(
										R.string.news_nodata));
							} else {
								clearNodataToast();
							}
						}
					} catch (Exception e) {
						// 错误处理
						KJLoger.log("folder_service  Exception:", e.toString());
						// Any parse or missing-key error ends here, including a failed status that
						// has no msg.
						Toast.makeText(
								AllNewsActivity.this.getApplicationContext(),
								R.string.server_callback_none,
								Toast.LENGTH_SHORT).show();
						toastNodata(getResources().getString(
								R.string.news_nodata));
					}
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);

				// -1 is shown as network_error; other codes as "code:message".
				if (errorNo == -1) {
					Toast.makeText(
							AllNewsActivity.this.getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							AllNewsActivity.this.getApplicationContext(),
							errorNo + ":" + strMsg, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, so the pull spinner stops either way.
				fPullToRefreshListView.onRefreshComplete();
			}

		});
	}

	@Override
	protected int getRootNodeResourceId() {
		return R.id.root_layout;
	}

}
