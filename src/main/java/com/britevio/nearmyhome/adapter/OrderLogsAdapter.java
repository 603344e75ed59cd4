/*
 * Lists order progress entries as rows of time and content text. Recycled rows are reused through
 * a Holder kept as the view's tag. The list passed in is read on every call, so a caller's changes
 * appear only after notifyDataSetChanged.
 */
package com.britevio.nearmyhome.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.entity.OrderLogs;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单进度列表
 */
public class OrderLogsAdapter extends BaseAdapter {

	private Activity activity;
	private List<OrderLogs> logsList = new ArrayList<OrderLogs>();

	/**
	 * Takes the list first and the activity second, the reverse of the other adapters'
	 * constructors.
	 */
	public OrderLogsAdapter(List<OrderLogs> logsList, Activity activity) {
		this.logsList = logsList;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return logsList.size();
	}

	@Override
	public Object getItem(int position) {
		return logsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_order_logs, null);
			holder.time = (TextView) convertView.findViewById(R.id.time_item_order_logds);
			holder.content = (TextView) convertView.findViewById(R.id.content_item_order_logs);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Both fields are written on every bind, so a recycled row keeps no text from its earlier
		// position.
		holder.time.setText(logsList.get(position).getTime());
		holder.content.setText(logsList.get(position).getContent());
		return convertView;
	}

	class Holder {
		TextView time;
		TextView content;
	}
}
