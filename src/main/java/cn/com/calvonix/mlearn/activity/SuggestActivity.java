/*
 * Posts the trimmed feedback text to the suggest service's "save" function, and closes the screen
 * once the service answers with data.
 */
package cn.com.calvonix.mlearn.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.utils.ServiceCall;

import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * 意见反馈: sends the user's text to the server.
 */
public class SuggestActivity extends AbstractActivity {

	@BindView(click = true, idName = "btnBack", rid = R.id.class)
	protected Button btnBack;

	@BindView(idName = "suggestEdit", rid = R.id.class)
	protected EditText suggestEdit;

	@BindView(click = true, idName = "subSuggestBtn", rid = R.id.class)
	protected Button subSuggestBtn;

	@Override
	public void setRootView() {
		setContentView(R.layout.suggest_layout);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == R.id.btnBack) {
			finish();
		} else if (v.getId() == R.id.subSuggestBtn) {
			String content = suggestEdit.getText().toString().trim();
			// Text that is empty after trimming is rejected with a toast and nothing is sent.
			if (content.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.suggestEmptyError, Toast.LENGTH_SHORT).show();
				return;
			}
			// Only onData is overridden, so only an answer with data shows the success toast and
			// closes the screen; otherwise the text stays in the box.
			new ServiceCall(this) {
				@Override
				protected void onData(JSONObject answer) {
					Toast.makeText(getApplicationContext(), R.string.suggest_success, Toast.LENGTH_SHORT).show();
					finish();
				}
			}.post(getResources().getString(R.string.suggest_service), "save",
					"{content:" + JSONObject.quote(content) + "}");
		}
	}
}
