package cn.com.calvonix.mlearn.adapter;

import android.content.Context;
import android.view.View;

import cn.com.calvonix.mlearn.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The top-students table: rank, name and credit of each student, in the server's order.
 */
public class StudentTop10InTableAdapter extends JSONArrayAdapter {

	public StudentTop10InTableAdapter(Context context, JSONArray data) {
		super(context, data, R.layout.stutop10_item);
	}

	@Override
	protected void bind(View row, int position, JSONObject item) {
		setText(row, R.id.txtRank, String.valueOf(position + 1));
		setText(row, R.id.txtPsnname1, item.optString("psnname"));
		setText(row, R.id.txtCredit, item.optString("credit"));
	}
}
