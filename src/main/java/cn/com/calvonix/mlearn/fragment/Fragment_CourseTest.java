package cn.com.calvonix.mlearn.fragment;

public class Fragment_CourseTest extends CourseFragment {

	@Override
	public void onDataAvailable(String dataString) {
	}
}
