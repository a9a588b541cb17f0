package cn.com.calvonix.mlearn.activity;

public class MyCourseActivity extends AbstractActivity {

	@Override
	public void setRootView() {
	}
}
