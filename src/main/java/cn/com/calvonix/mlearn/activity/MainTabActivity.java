package cn.com.calvonix.mlearn.activity;

import android.app.TabActivity;

import org.json.JSONObject;

public class MainTabActivity extends TabActivity {

	public void refreshTabTitles(JSONObject functions) {
	}
}
