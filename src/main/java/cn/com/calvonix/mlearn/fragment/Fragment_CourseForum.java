package cn.com.calvonix.mlearn.fragment;

public class Fragment_CourseForum extends CourseFragment {

	@Override
	public void onDataAvailable(String dataString) {
	}

	public void refreshPosts(int page) {
	}
}
