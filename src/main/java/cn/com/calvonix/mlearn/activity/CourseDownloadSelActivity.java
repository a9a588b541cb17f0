/*
 * Lets the user tick episodes of one course and start downloading them. initData parses the
 * "episodes" array from the JSON in extra dataString into Episode objects, and initWidget shows
 * their names in a checkable list, so row i is always episodes index i. The select-all button
 * ticks or unticks every row, depending on its own current label. doDownload collects the ticked
 * episodes, registers a task for each one with DownloadManager, then hands the same list to
 * CommonService and closes the screen.
 */
package cn.com.calvonix.mlearn.activity;

import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.bean.Episode;
import cn.com.calvonix.mlearn.service.CommonService;

import com.xckevin.download.DownloadManager;
import com.xckevin.download.DownloadTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 选择下载章节
 */
public class CourseDownloadSelActivity extends AbstractActivity {

	@BindView(click = true, idName = "btnBack", rid = R.id.class)
	private Button btnBack;
	@BindView(idName = "selectDownloadList", rid = R.id.class)
	private ListView selectDownloadList;
	@BindView(click = true, idName = "selectAll", rid = R.id.class)
	private Button btnSelectAll;
	@BindView(click = true, idName = "sureDownload", rid = R.id.class)
	private Button btnSureDownload;

	/**
	 * Same order as the list rows; selectDownloadList position i is episodes.get(i).
	 */
	private final ArrayList<Episode> episodes = new ArrayList<Episode>();

	@Override
	public void setRootView() {
		setContentView(R.layout.course_download_select_layout);
	}

	@Override
	public void initData() {
		super.initData();
		// A parse error is only logged; episodes added before the bad entry stay, so the list can
		// show a partial set or nothing.
		try {
			JSONArray eArray = new JSONObject(getIntent().getStringExtra("dataString")).getJSONArray("episodes");
			for (int i = 0; i < eArray.length(); i++) {
				JSONObject obj = eArray.getJSONObject(i);
				Episode e = new Episode();
				// getString throws when a key is missing, which ends the loop at that entry.
				e.setEpisode_id(obj.getString("id"));
				e.setName(obj.getString("name"));
				e.setContent_format(obj.getString("content_format"));
				e.setPlay_url(obj.getString("play_url"));
				episodes.add(e);
			}
		} catch (JSONException e) {
			KJLoger.log("CourseDownloadSelActivity Exception:", e.toString());
		}
	}

	@Override
	public void initWidget() {
		super.initWidget();
		ArrayList<String> names = new ArrayList<String>();
		for (Episode e : episodes) {
			names.add(e.getName());
		}
		selectDownloadList.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_check_item, names));
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == R.id.btnBack) {
			finish();
		} else if (v.getId() == R.id.selectAll) {
			// 全选 / 取消全选
			boolean all = getString(R.string.selectAll).equals(btnSelectAll.getText().toString());
			// all is true when the label reads select all: every row is ticked and the label
			// becomes cancel, so a second press unticks them all. This state lives only in the
			// button text.
			for (int i = 0; i < episodes.size(); i++) {
				selectDownloadList.setItemChecked(i, all);
			}
			btnSelectAll.setText(all ? R.string.cancelSelectAll : R.string.selectAll);
		} else if (v.getId() == R.id.sureDownload) {
			doDownload();
		}
	}

	/**
	 * Registers a task for each ticked episode at the file CommonService saves it to, then lets
	 * CommonService download them.
	 */
	private void doDownload() {
		ArrayList<Episode> downloadList = new ArrayList<Episode>();
		SparseBooleanArray checked = selectDownloadList.getCheckedItemPositions();
		for (int i = 0; i < episodes.size(); i++) {
			// The SparseBooleanArray answers false for positions that were never ticked, so only
			// ticked rows are collected, in list order.
			if (checked.get(i)) {
				downloadList.add(episodes.get(i));
			}
		}
		// Nothing ticked: a toast is shown and the screen stays open with no task registered.
		if (downloadList.isEmpty()) {
			Toast.makeText(getApplicationContext(), R.string.noSelError, Toast.LENGTH_SHORT).show();
			return;
		}
		for (Episode e : downloadList) {
			DownloadManager.getInstance().addDownloadTask(
					new DownloadTask(e.getEpisode_id(), e.getName(), e.getPlay_url(), CommonService.getSaveFile(e)));
		}
		Intent intent = new Intent(this, CommonService.class);
		// ArrayList goes through the Serializable overload of putExtra, so the service receives
		// the same episodes that were registered above.
		intent.putExtra("downloadList", downloadList);
		startService(intent);
		Toast.makeText(getApplicationContext(), R.string.addDownloadSuccess, Toast.LENGTH_SHORT).show();
		finish();
	}
}
