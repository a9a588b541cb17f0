/*
 * Episodes tab. It lists each episode's name and study state from the detail's episodes array. A
 * tap passes that episode's object to CourseActivity.doPlay, so the host activity must be a
 * CourseActivity.
 */
package cn.com.calvonix.mlearn.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.activity.CourseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 课程章节列表及各章节的学习状态，点击章节与播放按钮一样播放该章节
 */
public class Fragment_episodes extends CourseFragment {

	private ListView episodesListView;
	/**
	 * Kept from the last show, so a tapped position maps back to its episode object.
	 */
	private JSONArray episodes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_episodes, container, false);
		episodesListView = (ListView) view.findViewById(R.id.episodesListView);
		episodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				((CourseActivity) getActivity()).doPlay(episodes.optJSONObject(position));
			}
		});
		return view;
	}

	@Override
	protected void show(String dataString) {
		try {
			episodes = new JSONObject(dataString).getJSONArray("episodes");
			for (int i = 0; i < episodes.length(); i++) {
				// Adds a derived state key to each episode object in place. Example: percent 35
				// gives "35%", a missing percent gives just "%", and status 2 gives the finished
				// label.
				JSONObject episode = episodes.getJSONObject(i);
				// 学习状态：已完成，否则显示进度百分比
				episode.put("state", episode.optInt("status") == 2 ? getString(R.string.msFinished)
						: episode.optString("percent") + "%");
			}
			showRows(episodesListView, episodes, R.layout.episodes_listview_item,
					new String[] { "name", "state" }, new int[] { R.id.episode_name, R.id.canPlay });
		} catch (JSONException e) {
			KJLoger.log("Fragment_episodes Exception:", e.toString());
		}
	}
}
