package cn.com.calvonix.mlearn.activity;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;

import org.kymjs.kjframe.KJActivity;

/**
 * Base of the app's screens: shows and removes the "no data" notice in the screen's root view.
 */
public abstract class AbstractActivity extends KJActivity {

	private TextView nodataView;

	/**
	 * Shows the "no data" notice (the nodata picture above the text) in the view that
	 * getRootNodeResourceId() names.
	 */
	protected void toastNodata(String msg) {
		ViewGroup root = (ViewGroup) findViewById(getRootNodeResourceId());
		if (nodataView == null) {
			nodataView = new TextView(this);
			nodataView.setGravity(Gravity.CENTER);
			nodataView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nodata, 0, 0);
		}
		nodataView.setText(msg);
		if (nodataView.getParent() == null) {
			root.addView(nodataView);
		}
	}

	protected void clearNodataToast() {
		if (nodataView != null && nodataView.getParent() != null) {
			((ViewGroup) nodataView.getParent()).removeView(nodataView);
		}
	}

	protected int getRootNodeResourceId() {
		return R.id.root_layout;
	}
}
