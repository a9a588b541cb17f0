package cn.com.calvonix.mlearn.activity.player;

import android.app.Activity;

public abstract class AbstractVideoPlayerActivity extends Activity {

	public static Class<? extends AbstractVideoPlayerActivity> getPlayerClass(String playUrl) {
		return VideoPlayerActivity.class;
	}
}
