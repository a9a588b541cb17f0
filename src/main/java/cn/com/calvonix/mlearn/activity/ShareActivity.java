/*
 * Offers three WeChat share targets in a grid and shares the course given in the intent extras. A
 * tap builds the course's share URL from the stored protocol_host, the shareUrlService resource
 * and course_id. It then passes the tapped position, the cover bytes, the title and the
 * description to WxShareHelper and closes the screen.
 */
package cn.com.calvonix.mlearn.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.WxShareHelper;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.kymjs.kjframe.ui.BindView;

/**
 * 分享课程：微信好友、朋友圈、微信收藏（flag 0、1、2）
 */
public class ShareActivity extends AbstractActivity implements AdapterView.OnItemClickListener {

	@BindView(idName = "shareView", rid = R.id.class)
	private GridView shareView;
	@BindView(click = true, idName = "btnCancelShare", rid = R.id.class)
	private Button btnCancelShare;

	@Override
	public void setRootView() {
		setContentView(R.layout.share_layout);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// The position of a target is the flag WxShareHelper takes.
		shareView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.shareToFriends), getString(R.string.shareToMoments),
				getString(R.string.shareCollection) }));
		shareView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = getIntent();
		// The URL is protocol_host from the "setting" preferences written at login, then
		// shareUrlService, then course_id.
		String shareUrl = getSharedPreferences("setting", MODE_PRIVATE).getString("protocol_host", null)
				+ getString(R.string.shareUrlService) + intent.getStringExtra("course_id");
		new WxShareHelper(WXAPIFactory.createWXAPI(this, getString(R.string.weixin_appid)), this).wechatShare(
				position, intent.getByteArrayExtra("coverImage"), shareUrl, intent.getStringExtra("title"),
				intent.getStringExtra("description"));
		// The screen closes right after the call, whether or not the share completes.
		finish();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == R.id.btnCancelShare) {
			finish();
		}
	}
}
