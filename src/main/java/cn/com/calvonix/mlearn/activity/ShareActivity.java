package cn.com.calvonix.mlearn.activity;

public class ShareActivity extends AbstractActivity {

	@Override
	public void setRootView() {
	}
}
