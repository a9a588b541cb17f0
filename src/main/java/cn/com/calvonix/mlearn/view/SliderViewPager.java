package cn.com.calvonix.mlearn.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SliderViewPager extends ViewPager {

	public SliderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInfinateAdapter(Handler handler, PagerAdapter adapter) {
		setAdapter(adapter);
	}
}
