package cn.com.calvonix.mlearn.fragment;

public class Fragment_episodes extends CourseFragment {

	@Override
	public void onDataAvailable(String dataString) {
	}
}
