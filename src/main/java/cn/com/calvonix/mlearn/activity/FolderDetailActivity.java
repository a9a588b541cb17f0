package cn.com.calvonix.mlearn.activity;

public class FolderDetailActivity extends AbstractActivity {

	@Override
	public void setRootView() {
	}
}
