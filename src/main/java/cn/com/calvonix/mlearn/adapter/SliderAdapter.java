package cn.com.calvonix.mlearn.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import org.json.JSONArray;

public class SliderAdapter extends PagerAdapter {

	public SliderAdapter(Context context, int[] imgs) {
	}

	public SliderAdapter(Context context, JSONArray slides) {
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
