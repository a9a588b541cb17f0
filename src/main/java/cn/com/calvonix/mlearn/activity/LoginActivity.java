/*
 * Logs the user in against the server whose host is stored in the "setting" preferences.
 * initWidget skips straight to the main screen when a ck is already stored. login posts the
 * username and password as JSON; on status 1 it stores ck, username, host and protocol_host, logs
 * the login, syncs course status and opens the main screen. showHostSetting only rewrites host and
 * protocol_host, which the next login reads.
 */
package cn.com.calvonix.mlearn.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.CourseLearningHelper;
import cn.com.calvonix.mlearn.utils.EscapeUnescapeHelper;
import cn.com.calvonix.mlearn.utils.OperatingLogger;
import cn.com.calvonix.mlearn.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 登录界面：已有ck时直接进入主界面；设置按钮修改服务器地址（"host"与"protocol_host"）。
 */
public class LoginActivity extends AbstractActivity {

	@BindView(idName = "username", rid = R.id.class)
	private EditText lUsername;
	@BindView(idName = "password", rid = R.id.class)
	private EditText lPassword;
	@BindView(click = true, idName = "loginBut", rid = R.id.class)
	private Button loginBut;
	@BindView(click = true, idName = "loginSetting", rid = R.id.class)
	private Button loginSetting;

	/**
	 * The "setting" preferences hold ck, username, host and protocol_host; ShareActivity reads
	 * protocol_host from the same file.
	 */
	private SharedPreferences settings;

	@Override
	public void setRootView() {
		setContentView(R.layout.login_layout);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		settings = getSharedPreferences("setting", MODE_PRIVATE);
		// Any stored ck counts as logged in; it is not checked with the server here.
		if (settings.getString("ck", null) != null) {
			showMain();
			return;
		}
		// Prefills the username saved by the last successful login; empty when there is none.
		lUsername.setText(settings.getString("username", ""));
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.loginBut:
			login();
			break;
		case R.id.loginSetting:
			showHostSetting();
			break;
		}
	}

	private void login() {
		// The username is trimmed and the password is not, so spaces in the password are sent as
		// typed.
		final String username = lUsername.getText().toString().trim();
		String password = lPassword.getText().toString();
		if (Util.isEmpty(username) || Util.isEmpty(password)) {
			Toast.makeText(this, R.string.username_none, Toast.LENGTH_SHORT).show();
			return;
		}
		// When no host has been saved, the defult_host resource is used. protocol_host is the
		// defult_protocol prefix followed by the host, and the login URL is protocol_host plus
		// login_url.
		final String host = settings.getString("host", getString(R.string.defult_host));
		final String protocol_host = getString(R.string.defult_protocol) + host;
		HttpParams params = new HttpParams();
		try {
			params.putJsonParams(new JSONObject().put("username", username).put("password", password).toString());
		} catch (JSONException e) {
			KJLoger.exception(e);
		}
		new KJHttp().jsonPost(protocol_host + getString(R.string.login_url), params, false, new HttpCallBack() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject obj = EscapeUnescapeHelper.parseJSONObject(t);
					// A missing status counts as 0, that is, failure. If msg is then missing,
					// getString throws and the catch shows server_callback_none.
					if (obj.optInt("status", 0) != 1) {
						Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
						return;
					}
					// All four values are saved together and only on success. commit writes them
					// synchronously, before the log, the status sync and showMain run.
					settings.edit().putString("ck", obj.getJSONObject("data").getString("ck"))
							.putString("username", username).putString("host", host)
							.putString("protocol_host", protocol_host).commit();
					OperatingLogger.saveUserOperatingLog(LoginActivity.this, OperatingLogger.FUNC_CODE_LOGIN, true, false);
					new CourseLearningHelper(LoginActivity.this).syncCoursesStatus();
					showMain();
				} catch (JSONException e) {
					KJLoger.log("Exception", e.toString());
					Toast.makeText(getApplicationContext(), R.string.server_callback_none, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log("errorNo", errorNo + "--" + strMsg);
				// Every HTTP failure gives the same network_error toast; the code and message are
				// only logged.
				Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 设置服务器地址
	 */
	private void showHostSetting() {
		final EditText hostText = new EditText(this);
		hostText.setId(R.id.hostText);
		hostText.setHint(R.string.sHostHint);
		// The field starts with the current host, or the default host when none is saved.
		hostText.setText(settings.getString("host", getString(R.string.defult_host)));
		new AlertDialog.Builder(this).setTitle(R.string.sTitle).setView(hostText)
				.setPositiveButton(R.string.sSaveText, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String host = hostText.getText().toString().trim();
						// A blank host is rejected with a toast; the positive button still closes
						// the dialog, so nothing is saved.
						if (Util.isEmpty(host)) {
							Toast.makeText(getApplicationContext(), R.string.host_none, Toast.LENGTH_SHORT).show();
							return;
						}
						// protocol_host is recomputed here too, so it matches the new host even
						// before the next login.
						settings.edit().putString("host", host)
								.putString("protocol_host", getString(R.string.defult_protocol) + host).commit();
					}
				}).show();
	}

	/**
	 * finish drops the login screen, so pressing back on the main screen does not return here.
	 */
	private void showMain() {
		showActivity(this, MainTabActivity.class);
		finish();
	}
}
