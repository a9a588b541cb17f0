package cn.com.calvonix.mlearn.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;

import org.kymjs.kjframe.ui.BindView;

/**
 * Shows the web page of extra action_url1 with the title desc; the back button reads backText
 * (nothing with hideBackTitle); extra cookie is set for the page's address before it loads.
 */
public class WebViewActivity extends AbstractActivity {

	@BindView(click = true, idName = "btnBack", rid = R.id.class)
	protected Button btnBack;

	@BindView(idName = "top_title", rid = R.id.class)
	protected TextView topTitle;

	@BindView(idName = "webView", rid = R.id.class)
	protected WebView webView;

	@Override
	public void setRootView() {
		setContentView(R.layout.webview_layout);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		Intent it = getIntent();
		String url = it.getStringExtra("action_url1");
		topTitle.setText(it.getStringExtra("desc"));
		if (it.getBooleanExtra("hideBackTitle", false)) {
			btnBack.setText("");
		} else if (it.getStringExtra("backText") != null) {
			btnBack.setText(it.getStringExtra("backText"));
		}
		String cookie = it.getStringExtra("cookie");
		if (cookie != null) {
			CookieManager.getInstance().setCookie(url, cookie);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		// 已下载的网页是本地文件路径
		if (url != null && url.startsWith("/")) {
			url = "file://" + url;
			webView.getSettings().setAllowFileAccess(true);
		}
		// links open in this view, not in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}
}
