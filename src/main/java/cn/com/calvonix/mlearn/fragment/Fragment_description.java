package cn.com.calvonix.mlearn.fragment;

public class Fragment_description extends CourseFragment {

	@Override
	public void onDataAvailable(String dataString) {
	}
}
