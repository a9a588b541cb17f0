/*
 * Course description tab: puts the detail JSON's description string into a single text view once
 * the view exists.
 */
package cn.com.calvonix.mlearn.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 课程简介
 */
public class Fragment_description extends CourseFragment {

	private TextView cDiscription;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_description, container, false);
		cDiscription = (TextView) view.findViewById(R.id.cDiscription);
		return view;
	}

	@Override
	protected void show(String dataString) {
		try {
			// A missing description key or unparsable JSON throws. The error is logged and the
			// text stays as it was.
			cDiscription.setText(new JSONObject(dataString).getString("description"));
		} catch (JSONException e) {
			KJLoger.log("Fragment_description Exception:", e.toString());
		}
	}
}
