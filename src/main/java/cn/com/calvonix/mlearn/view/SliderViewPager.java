/*
 * A ViewPager for a looping slider that starts on the adapter's middle item. While a finger is
 * down it removes the pending page-turn message from the given handler, and it posts that message
 * again NEXT_DELAY ms after the finger lifts.
 */
package cn.com.calvonix.mlearn.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 首页轮播的 ViewPager：从循环页面的中间开始；手指按住时暂停自动翻页（handler 的消息 2），松开后继续。
 */
public class SliderViewPager extends ViewPager {

	/** 自动翻页的消息，见 IndexActivity 的 handler */
	private static final int MSG_NEXT = 2;
	/**
	 * Milliseconds to wait after the finger lifts before the next automatic page.
	 */
	private static final long NEXT_DELAY = 2000;

	private Handler handler;
	private boolean paused;

	public SliderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInfinateAdapter(Handler handler, PagerAdapter adapter) {
		this.handler = handler;
		setAdapter(adapter);
		// getCount() 是真实页数的偶数倍，一半处正是第一页
		setCurrentItem(adapter.getCount() / 2);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (handler != null) {
			int action = ev.getActionMasked();
			// It pauses only when a page-turn message is pending, so a touch never starts paging
			// that wasn't running, and the paused flag allows one re-post per press.
			if (action == MotionEvent.ACTION_DOWN && handler.hasMessages(MSG_NEXT)) {
				handler.removeMessages(MSG_NEXT);
				paused = true;
			} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && paused) {
				handler.sendEmptyMessageDelayed(MSG_NEXT, NEXT_DELAY);
				paused = false;
			}
		}
		// The event still reaches ViewPager, so swiping by hand keeps working.
		return super.dispatchTouchEvent(ev);
	}
}
