/*
 * Checks that refreshTabTitles renames only the tabs named in its JSON: codes 01 and 05 rename the
 * index and setting tabs, while the test tab keeps its resource title.
 */
package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;

import cn.com.calvonix.mlearn.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	@Test
	public void refreshTabTitlesRenamesTheTabsItIsGiven() throws Exception {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The JSON has no code for the test tab, so that tab must still read R.string.testTitle.
		activity.refreshTabTitles(new JSONObject("{\"01\":\"Home\",\"05\":\"Me\"}"));
		assertEquals("Home", ((RadioButton) activity.findViewById(R.id.index_radio_button)).getText().toString());
		assertEquals(activity.getString(R.string.testTitle),
				((RadioButton) activity.findViewById(R.id.test_radio_button)).getText().toString());
		assertEquals("Me", ((RadioButton) activity.findViewById(R.id.setting_radio_button)).getText().toString());
	}
}
