/*
 * Adapts a list of Test beans to exam rows, reusing recycled row views. For each position it sets
 * the status icon, title, start and end time, and score.
 */
package cn.com.calvonix.mlearn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.bean.Test;

/**
 * The exams list: each row shows the exam's state, title, time window and score.
 */
public class TestAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * The list is held by reference, so the rows show whatever it holds when the list view next
	 * asks.
	 */
	private final ArrayList<Test> data;

	public TestAdapter(Context context, ArrayList<Test> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when nothing is recycled. Every view is set below, so a reused
		// row keeps nothing from its previous exam.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.test_listview_item_layout, parent, false);
		}
		// Example: status "0" with arrange_status "2" is neither scored, not started nor open, so
		// it gets the expired icon. Any other arrange_status value also ends there.
		Test test = data.get(position);
		// status 1: scored; else arrange_status 0: not started, 1: open, 2: over
		int icon = "1".equals(test.getStatus()) ? R.drawable.test_done
				: "0".equals(test.getArrange_status()) ? R.drawable.test_todo
						: "1".equals(test.getArrange_status()) ? R.drawable.test_doing : R.drawable.test_expired;
		((ImageView) convertView.findViewById(R.id.tStatus)).setImageResource(icon);
		((TextView) convertView.findViewById(R.id.tTitle)).setText(test.getTitle());
		((TextView) convertView.findViewById(R.id.tStartTime)).setText(test.getStart_time());
		((TextView) convertView.findViewById(R.id.tEndTime)).setText(test.getEnd_time());
		((TextView) convertView.findViewById(R.id.tScore)).setText(test.getScore());
		return convertView;
	}
}
