/*
 * Feeds the home-page carousel from either local drawable ids or server slide objects. getCount
 * multiplies the number of images by LOOPS, so swiping appears endless. Each page is a new
 * ImageView, added to the pager container in instantiateItem and removed in destroyItem. A slide
 * with a non-empty url opens that address in the web view screen when tapped.
 */
package cn.com.calvonix.mlearn.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.calvonix.mlearn.activity.WebViewActivity;
import cn.com.calvonix.mlearn.utils.ImageLoaderUtils;
import cn.com.calvonix.mlearn.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页轮播：页面无限循环（第 position 页显示第 position % 张），点击带地址的轮播图打开该地址。
 */
public class SliderAdapter extends PagerAdapter {

	/** 页面重复的轮数，偶数：SliderViewPager 从 getCount() / 2 开始，正好是第一张 */
	private static final int LOOPS = 10000;

	private Context context;
	private int[] imgs;
	private JSONArray slides;

	public SliderAdapter(Context context, int[] imgs) {
		this.context = context;
		this.imgs = imgs;
	}

	public SliderAdapter(Context context, JSONArray slides) {
		this.context = context;
		this.slides = slides;
	}

	@Override
	public int getCount() {
		// Example: 3 slides give 30000 pages. Page 30000 / 2 = 15000 maps to 15000 % 3 = 0, which
		// is the first slide.
		return (slides != null ? slides.length() : imgs.length) * LOOPS;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(context);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (slides == null) {
			view.setImageResource(imgs[position % imgs.length]);
		} else {
			JSONObject slide = slides.optJSONObject(position % slides.length());
			ImageLoaderUtils.loadImage(slide.optString("image_src"), view);
			final String url = slide.optString("url");
			if (!Util.isEmpty(url)) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(context, WebViewActivity.class);
						it.putExtra("action_url1", url);
						// The stored context can be any Context, not only an activity, and
						// starting an activity from a non-activity context needs a new task.
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					}
				});
			}
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
