package cn.com.calvonix.mlearn.activity;

public class WebViewActivity extends AbstractActivity {

	@Override
	public void setRootView() {
	}
}
