/*
 * Registers one receiver for the push-message and course-progress actions in onCreate and
 * unregisters it in onDestroy. Subclasses therefore get processCostomMsg calls only between those
 * two callbacks. RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside the app.
 */
package cn.com.calvonix.mlearn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * A screen that, while it lives, receives push messages and course progress broadcasts and hands
 * them to processCostomMsg.
 */
public abstract class CourseMessageReceiverActivity extends AbstractActivity {

	public static final String MESSAGE_RECEIVED_ACTION = "cn.com.calvonix.mlearn.MESSAGE_RECEIVED_ACTION";
	public static final String COURSE_PREOGRESS_ACTION = "cn.com.calvonix.mlearn.COURSE_PREOGRESS_ACTION";

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			processCostomMsg(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		filter.addAction(COURSE_PREOGRESS_ACTION);
		registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	/**
	 * Called on the main thread for either action; the subclass tells the two apart by
	 * intent.getAction().
	 */
	protected abstract void processCostomMsg(Intent intent);
}
