/*
 * Base of the video players; getPlayerClass ignores playUrl and returns VideoPlayerActivity for
 * every address.
 */
package cn.com.calvonix.mlearn.activity.player;

import android.app.Activity;

/**
 * 视频播放器的基类；getPlayerClass 按播放地址选择播放器
 */
public abstract class AbstractVideoPlayerActivity extends Activity {

	/**
	 * 目前只有系统 VideoView 播放器，任何地址都由它播放
	 */
	public static Class<? extends AbstractVideoPlayerActivity> getPlayerClass(String playUrl) {
		return VideoPlayerActivity.class;
	}
}
