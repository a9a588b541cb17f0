package cn.com.calvonix.mlearn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * A service call of the signed-in user, sent as the app's screens send theirs (ck, svc and fn as
 * headers and in the query). An answer with status 1 goes to onData; any other outcome shows the
 * server's msg, server_callback_none or the network error, then goes to onNoData.
 */
public abstract class ServiceCall extends HttpCallBack {

	private final Context context;

	protected ServiceCall(Context context) {
		this.context = context;
	}

	/** Posts fn of svc with the JSON body json (null: none). */
	public void post(String svc, String fn, String json) {
		SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		String ck = settings.getString("ck", null);
		HttpParams params = new HttpParams();
		params.putHeaders("ck", ck);
		params.putHeaders("svc", svc);
		params.putHeaders("fn", fn);
		if (json != null) {
			params.putJsonParams(json);
		}
		String postUrl = settings.getString("protocol_host", null) + context.getString(R.string.service_url)
				+ "?ck=" + ck + "&svc=" + svc + "&fn=" + fn;
		new KJHttp().jsonPost(postUrl, params, false, this);
	}

	/** The parsed answer of a call the server took. */
	protected abstract void onData(JSONObject answer) throws JSONException;

	protected void onNoData() {
	}

	@Override
	public void onSuccess(String resultStr) {
		try {
			JSONObject obj = EscapeUnescapeHelper.parseJSONObject(resultStr);
			if (obj.optInt("status", 0) == 0) {
				toast(obj.getString("msg"));
				onNoData();
			} else {
				onData(obj);
			}
		} catch (Exception e) {
			KJLoger.log("ServiceCall Exception:", e.toString());
			toast(context.getString(R.string.server_callback_none));
			onNoData();
		}
	}

	@Override
	public void onFailure(int errorNo, String strMsg) {
		toast(errorNo == -1 ? context.getString(R.string.network_error) : errorNo + ":" + strMsg);
		onNoData();
	}

	private void toast(String msg) {
		Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
