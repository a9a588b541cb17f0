package cn.com.calvonix.mlearn.fragment;

import android.support.v4.app.Fragment;

public abstract class CourseFragment extends Fragment {

	public abstract void onDataAvailable(String dataString);
}
