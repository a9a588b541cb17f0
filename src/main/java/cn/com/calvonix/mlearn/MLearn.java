package cn.com.calvonix.mlearn;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.xckevin.download.DownloadManager;

/**
 * The application: sets up the image loader and the download registry once, before any screen
 * uses them.
 */
public class MLearn extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		DownloadManager.init(this);
	}
}
