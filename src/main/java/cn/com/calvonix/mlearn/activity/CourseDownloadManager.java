/*
 * Lists every download task known to DownloadManager and lets the user delete a chosen set of
 * them. initWidget fetches the task list once and binds the anonymous adapter, which reads the
 * tasks field, the editing flag and checkedTasks on each getView; any change to those three must
 * therefore be followed by notifyDataSetChanged. The edit button switches mode through setEditing,
 * and row taps in edit mode add or remove tasks from checkedTasks. After the user confirms, the
 * delete button removes each checked task, fetches the list again and leaves edit mode.
 */
package cn.com.calvonix.mlearn.activity;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;

import com.xckevin.download.DownloadManager;
import com.xckevin.download.DownloadTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.ui.ViewInject;

/**
 * 离线缓存：已加入下载的章节及其状态，编辑模式下删除选中的缓存
 */
public class CourseDownloadManager extends AbstractActivity implements AdapterView.OnItemClickListener {

	@BindView(click = true, idName = "btnBack", rid = R.id.class)
	private Button btnBack;
	@BindView(click = true, idName = "btnEdit", rid = R.id.class)
	private Button btnEdit;
	@BindView(idName = "downloadCoursesListView", rid = R.id.class)
	private ListView downloadCoursesListView;
	@BindView(click = true, idName = "sureDeleteDownload", rid = R.id.class)
	private Button btnDelete;

	/**
	 * Filled in initWidget and replaced after a delete; the adapter keeps no copy of its own, so
	 * assigning a new list here is what makes the rows change on the next notifyDataSetChanged.
	 */
	private List<DownloadTask> tasks;
	/**
	 * The tasks ticked in edit mode; its membership test decides whether a row tap selects or
	 * deselects the task.
	 */
	private final Set<DownloadTask> checkedTasks = new HashSet<DownloadTask>();
	private boolean editing = false;
	private final BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.download_listview_item, parent, false);
			}
			DownloadTask task = tasks.get(position);
			// A finished task shows the cache label and hides the progress bar, and every other
			// status does the reverse.
			boolean finished = task.getStatus() == DownloadTask.STATUS_FINISHED;
			((TextView) convertView.findViewById(R.id.eName)).setText(task.getName());
			convertView.findViewById(R.id.cacheTv).setVisibility(finished ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.downlaodProgressBar).setVisibility(finished ? View.GONE : View.VISIBLE);
			CheckBox checkItem = (CheckBox) convertView.findViewById(R.id.checkItem);
			// Rows are recycled, so the visibility and the checked state are set on every call
			// rather than only on inflate; otherwise a reused row would keep the previous task's
			// tick.
			checkItem.setVisibility(editing ? View.VISIBLE : View.GONE);
			checkItem.setChecked(checkedTasks.contains(task));
			return convertView;
		}
	};

	@Override
	public void setRootView() {
		setContentView(R.layout.download_courses_layout);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		tasks = DownloadManager.getInstance().getAllDownloadTasks();
		downloadCoursesListView.setAdapter(adapter);
		downloadCoursesListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// remove returns false only when the task was not selected, and the add runs only in that
		// case, so each tap toggles the task; outside edit mode nothing changes.
		if (editing && !checkedTasks.remove(tasks.get(position))) {
			checkedTasks.add(tasks.get(position));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		if (v.getId() == R.id.btnBack) {
			finish();
		} else if (v.getId() == R.id.btnEdit) {
			setEditing(!editing);
		} else if (v.getId() == R.id.sureDeleteDownload) {
			ViewInject.create().getExitDialog(this, getString(R.string.dSureDeleteCatchCoursesText),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 删除任务及其文件
							for (DownloadTask task : checkedTasks) {
								DownloadManager.getInstance().deleteDownloadTask(task);
							}
							// The list is fetched again instead of removing entries from the old
							// one, so the rows match what the manager still holds; setEditing then
							// clears the selection and refreshes the adapter.
							tasks = DownloadManager.getInstance().getAllDownloadTasks();
							setEditing(false);
						}
					});
		}
	}

	/**
	 * Every mode switch, on or off, empties checkedTasks, so a cancelled edit leaves no ticks for
	 * the next one, and it sets the button label, the delete button and the rows in one place.
	 */
	private void setEditing(boolean editing) {
		this.editing = editing;
		checkedTasks.clear();
		btnEdit.setText(editing ? R.string.cancelEdit : R.string.edit);
		btnDelete.setVisibility(editing ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}
}
