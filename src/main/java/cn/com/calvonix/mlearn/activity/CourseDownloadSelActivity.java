package cn.com.calvonix.mlearn.activity;

public class CourseDownloadSelActivity extends AbstractActivity {

	@Override
	public void setRootView() {
	}
}
