/*
 * Shows the about screen. initWidget first fills the version line, the stored host and the
 * address, phone and site labels from resources. It then posts a getAbout request, and a
 * successful reply overwrites those labels with server values. The request is built on the stored
 * protocol_host and the service_url resource, and carries the stored ck both as a header and in
 * the query string. widgetClick closes the screen, opens the site text, or opens the update
 * address, with openUrlBySys doing the ACTION_VIEW launch.
 */
package cn.com.calvonix.mlearn.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.Util;

import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.SystemTool;

/**
 * 关于我们
 */
public class AboutUsActivity extends AbstractActivity {

	/**
	 * Holds the data object of the latest successful getAbout reply and stays null until one
	 * arrives.
	 */
	private JSONObject aboutInfo = null;
	private KJHttp kjh;

	@BindView(idName = "top_title", rid = R.id.class)
	private TextView auTopTitle;

	@BindView(idName = "phoneTv", rid = R.id.class)
	private TextView auPhoneTv;

	@BindView(click = true, idName = "versionTv", rid = R.id.class)
	private TextView auVersionTv;

	@BindView(idName = "hostTv", rid = R.id.class)
	private TextView auHostTv;

	@BindView(idName = "addrTv", rid = R.id.class)
	private TextView auAddrTv;

	@BindView(click = true, idName = "urlTv", rid = R.id.class)
	private TextView auUrlTv;

	@BindView(click = true, idName = "btnBack", rid = R.id.class)
	private Button acBtnBack;

	@Override
	public void setRootView() {
		setContentView(R.layout.about_us_layout);
	}

	@Override
	public void initWidget() {
		String versionName = SystemTool.getAppVersionName(this);
		String versionCode = String.valueOf(SystemTool.getAppVersionCode(this));
		// Keeps only the last five digits of the version code, e.g. 123456 becomes "23456"; the
		// code needs at least five digits for the start index to be non-negative.
		versionCode=versionCode.substring(versionCode.length() -5,versionCode.length());
		this.auVersionTv.setText(versionName+" [build:"+versionCode+"]"+"(检查更新)");
		
		SharedPreferences settings = getSharedPreferences("setting", 0);
		// With no stored host, string concatenation appends the text "null" to the title.
		this.auHostTv.setText(getResources().getString(R.string.hostTitle)
				+ settings.getString("host", null));
		this.auAddrTv.setText(getResources().getString(R.string.address));
		this.auPhoneTv.setText(getResources().getString(R.string.phoneNumber));
		this.auUrlTv.setText(getResources().getString(R.string.ptUrl));
		this.auTopTitle.setText(getResources().getString(R.string.aboutUsTitle));
		// 设置kjHttp
		HttpConfig config = new HttpConfig();
		config.useDelayCache = false;
		kjh = new KJHttp(config);

		String ck = settings.getString("ck", null);
		String protocol_host = settings.getString("protocol_host", null);
		HttpParams params = new HttpParams();
		// ck, svc and fn travel both as request headers and as query parameters in postUrl below.
		params.putHeaders("ck", ck);
		String function = "getAbout";
		String svcString = getResources()
				.getString(R.string.function_service);
		params.putHeaders("svc", svcString);
		params.putHeaders("fn", function);
		String postUrl = protocol_host
				+ getResources().getString(R.string.service_url) + "?ck=" + ck
				+ "&svc=" + svcString + "&fn=" + function;
		// The false flag asks KJHttp not to use its response cache for this request.
		kjh.jsonPost(postUrl, params, false, new HttpCallBack() {
			@Override
			public void onSuccess(String resultStr) {
				if (Util.isEmpty(resultStr)) {
					Toast.makeText(AboutUsActivity.this.getApplicationContext(),
							R.string.server_callback_none, Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
						// A missing or zero status counts as failure and toasts the server's msg;
						// if msg is also absent, getString throws and the catch shows
						// server_callback_none instead.
						int status = obj.optInt("status", 0);
						if (status == 0) {
							String msg = obj.getString("msg");
							Toast.makeText(
									AboutUsActivity.this.getApplicationContext(),
									msg, Toast.LENGTH_SHORT).show();
						} else {
							// On success the server values are appended to the resource labels;
							// optString gives an empty string for an absent key, so that label
							// then stands alone.
							aboutInfo = obj.getJSONObject("data");
							auAddrTv.setText(getResources().getString(R.string.address)
									+aboutInfo.optString("address"));
							auPhoneTv
									.setText(getResources().getString(R.string.phoneNumber)
											+ aboutInfo.optString("tel"));
							// The site text gets no label prefix, so widgetClick can later treat
							// the whole text as a URL.
							auUrlTv.setText(aboutInfo.optString("companysite"));
						}
					} catch (Exception e) {
						// 错误处理
						Toast.makeText(
								AboutUsActivity.this.getApplicationContext(),
								R.string.server_callback_none,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				// -1 is shown as network_error; other codes show as code and message, e.g. 500
				// with "Server Error" gives "500:Server Error".
				if (errorNo == -1) {
					Toast.makeText(AboutUsActivity.this.getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							AboutUsActivity.this.getApplicationContext(),
							errorNo + ":" + strMsg, Toast.LENGTH_SHORT).show();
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
		else if (v.getId()==R.id.urlTv){
			String url=auUrlTv.getText().toString();
			
			// An empty site text leaves nothing to open, so the click is ignored.
			if (url.length() == 0) {
				return;
			}
			// The protocol check ignores case. "http" also matches "https". Anything else gets the
			// default protocol prefixed, e.g. "Example.com" becomes the prefix plus "Example.com".
			// The scheme opens lowercased, as intent filters match it case-sensitively; host, path
			// and query keep their case.
			if (!url.toLowerCase().startsWith("http")) {
				String protocol = getResources().getString(R.string.defult_protocol);
				url = protocol + url;
			}
			openUrlBySys(Uri.parse(url).normalizeScheme().toString());
		}else if (v.getId()==R.id.versionTv){
			// The update address from Util.getUpdateUrl is opened as is, without the protocol
			// prefixing used for the site text.
			String updateUrl=Util.getUpdateUrl();
			openUrlBySys(updateUrl);
		}
	}
	
	public void openUrlBySys(String url){
		// Leaves the choice of app to the system: any activity registered for ACTION_VIEW on the
		// URI's scheme can handle it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}

}
