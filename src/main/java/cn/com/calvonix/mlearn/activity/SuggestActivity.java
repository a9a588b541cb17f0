package cn.com.calvonix.mlearn.activity;

public class SuggestActivity extends AbstractActivity {

	@Override
	public void setRootView() {
	}
}
