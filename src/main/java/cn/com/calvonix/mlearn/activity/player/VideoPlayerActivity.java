/*
 * Plays one episode in a VideoView and reports learning progress through CourseLearningHelper.
 * onCompletion reports the full duration as status 2. onPause reports the current position as
 * status 1 unless completion already reported. A playback error closes the screen, so the progress
 * is then reported by onPause.
 */
package cn.com.calvonix.mlearn.activity.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.CourseLearningHelper;

/**
 * 系统 VideoView 播放器：播放已下载的 local_path，否则 remote_path；用户离开或播放结束时上报学习进度
 * （结束为状态2，否则为1）
 */
public class VideoPlayerActivity extends AbstractVideoPlayerActivity implements
		MediaPlayer.OnCompletionListener {

	private VideoView videoView;
	/**
	 * Set only in onCompletion; it stops onPause, which runs after that finish, from sending a
	 * second report.
	 */
	private boolean completed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_native);
		videoView = (VideoView) findViewById(R.id.videoview);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(this);
		// 无法播放时直接关闭，由 onPause 按实际位置上报，不算学完
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish();
				// Returning true marks the error as handled, so VideoView neither shows its own
				// dialog nor calls onCompletion, and the episode is not counted as finished.
				return true;
			}
		});
		String localPath = getIntent().getStringExtra("local_path");
		// A downloaded copy wins; remote_path is used only when no local_path extra is present.
		videoView.setVideoPath(localPath != null ? localPath : getIntent().getStringExtra("remote_path"));
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		completed = true;
		reportProgress(videoView.getDuration(), 2);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 播放结束时已上报，不再重复
		if (!completed) {
			reportProgress(videoView.getCurrentPosition(), 1);
		}
	}

	/**
	 * 上报进度（秒）
	 */
	private void reportProgress(int positionMillis, int status) {
		// Integer division truncates the milliseconds, so 90500 ms is reported as 90 seconds.
		new CourseLearningHelper(getApplicationContext()).updateProgress(getApplicationContext(),
				getIntent().getStringExtra("course_id"), getIntent().getStringExtra("episode_id"),
				positionMillis / 1000, status);
	}
}
