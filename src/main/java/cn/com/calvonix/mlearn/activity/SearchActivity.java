package cn.com.calvonix.mlearn.activity;

public class SearchActivity extends AbstractActivity {

	@Override
	public void setRootView() {
	}
}
