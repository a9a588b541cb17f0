package cn.com.calvonix.mlearn.activity;

public class CourseDownloadManager extends AbstractActivity {

	@Override
	public void setRootView() {
	}
}
