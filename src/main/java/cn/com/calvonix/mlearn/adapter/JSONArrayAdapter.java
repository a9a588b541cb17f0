/*
 * Base list adapter whose rows are the objects of a JSONArray. getView inflates the row layout
 * only when no recycled view is offered, then passes the row and its object to the subclass's
 * bind. Positions double as item ids, and a null array gives an empty list.
 */
package cn.com.calvonix.mlearn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list adapter over a JSONArray of objects; subclasses fill a row from its object.
 */
public abstract class JSONArrayAdapter extends BaseAdapter {

	protected final Context context;
	protected final JSONArray data;
	private final int rowLayout;

	protected JSONArrayAdapter(Context context, JSONArray data, int rowLayout) {
		this.context = context;
		this.data = data;
		this.rowLayout = rowLayout;
	}

	@Override
	public int getCount() {
		// With a null array the list shows no rows instead of failing on length().
		return data == null ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {
		return data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		}
		// Recycled rows reach bind again with their old values, so bind has to set every view it
		// uses.
		bind(convertView, position, data.optJSONObject(position));
		return convertView;
	}

	/** Fills the row view from the position's object. */
	protected abstract void bind(View row, int position, JSONObject item);

	protected static void setText(View row, int id, String text) {
		((TextView) row.findViewById(id)).setText(text);
	}
}
