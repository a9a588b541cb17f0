package cn.com.calvonix.mlearn.utils;

import android.widget.ImageView;

import cn.com.calvonix.mlearn.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Image loading options shared by the screens.
 */
public class ImageLoaderUtils {

	/** Cached in memory and on disk; def_course when the address is empty or the image fails. */
	public static final DisplayImageOptions CACHE_OPTIONS = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.def_course).showImageOnFail(R.drawable.def_course)
			.cacheInMemory(true).cacheOnDisk(true).build();

	public static void loadImage(String url, ImageView view) {
		ImageLoader.getInstance().displayImage(url, view, CACHE_OPTIONS);
	}
}
