/*
 * Relays each incoming push broadcast as an app-local MESSAGE_RECEIVED_ACTION broadcast, without
 * any of the original intent's extras.
 */
package cn.com.calvonix.mlearn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.calvonix.mlearn.activity.CourseMessageReceiverActivity;

/**
 * 推送服务的自定义消息广播转为本应用的 MESSAGE_RECEIVED_ACTION，交给打开着的页面处理。
 */
public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent msgIntent = new Intent(CourseMessageReceiverActivity.MESSAGE_RECEIVED_ACTION);
		// 页面的接收器不对外开放，只收本应用发出的广播
		msgIntent.setPackage(context.getPackageName());
		context.sendBroadcast(msgIntent);
	}
}
