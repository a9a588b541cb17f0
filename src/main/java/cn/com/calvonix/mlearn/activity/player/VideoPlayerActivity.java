package cn.com.calvonix.mlearn.activity.player;

public class VideoPlayerActivity extends AbstractVideoPlayerActivity {
}
