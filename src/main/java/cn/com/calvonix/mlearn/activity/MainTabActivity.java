/*
 * Hosts three tab activities (index, test, my) in a TabHost and switches between them from the
 * bottom RadioGroup. Each tab is an Intent, so each tab runs its own activity. onCheckedChanged
 * maps each radio id to a tab tag. refreshTabTitles is public so that other code can rename the
 * radio buttons from a server function map.
 */
package cn.com.calvonix.mlearn.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.Util;

import org.json.JSONObject;

/**
 * 主界面：首页、测评、我的三个页签，由底部的RadioGroup切换。
 */
public class MainTabActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String TAB_INDEX = "index";
	private static final String TAB_TEST = "test";
	private static final String TAB_MY = "my";

	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		tabHost = getTabHost();
		addTab(TAB_INDEX, IndexActivity.class);
		addTab(TAB_TEST, TestActivity.class);
		addTab(TAB_MY, MyAccountActivity.class);
		((RadioGroup) findViewById(R.id.main_tab)).setOnCheckedChangeListener(this);
	}

	/**
	 * The tag serves as both the spec tag and its indicator text; setCurrentTabByTag later finds
	 * the tab by that tag.
	 */
	private void addTab(String tag, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag).setContent(new Intent(this, cls)));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Radio ids other than these three leave the current tab unchanged.
		switch (checkedId) {
		case R.id.index_radio_button:
			tabHost.setCurrentTabByTag(TAB_INDEX);
			break;
		case R.id.test_radio_button:
			tabHost.setCurrentTabByTag(TAB_TEST);
			break;
		case R.id.setting_radio_button:
			tabHost.setCurrentTabByTag(TAB_MY);
			break;
		}
	}

	/**
	 * 按服务器返回的功能名称（01首页、02测评、05我的）更新页签标题，没有的保持原标题。
	 */
	public void refreshTabTitles(JSONObject functions) {
		// optString gives an empty string for a missing key, and setTabTitle filters that out
		// through Util.isEmpty.
		setTabTitle(R.id.index_radio_button, functions.optString("01"));
		setTabTitle(R.id.test_radio_button, functions.optString("02"));
		setTabTitle(R.id.setting_radio_button, functions.optString("05"));
	}

	private void setTabTitle(int radioButtonId, String title) {
		if (!Util.isEmpty(title)) {
			((RadioButton) findViewById(radioButtonId)).setText(title);
		}
	}
}
