/*
 * Lists restock suppliers by name and icon. Tapping a row opens RestockDetailsActivity with the
 * supplier's id and superId as extras. The Holder also records which position the row currently
 * shows, and the click listener reads that field when tapped.
 */
package com.britevio.nearmyhome.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.activity.RestockDetailsActivity;
import com.britevio.nearmyhome.entity.Supplier;

import java.util.ArrayList;
import java.util.List;

/**
 * 补货：供货商列表
 */
public class SupplierAdapter extends BaseAdapter {

	private Activity activity;
	private List<Supplier> supplierList = new ArrayList<Supplier>();

	public SupplierAdapter(Activity activity, List<Supplier> supplierList) {
		this.activity = activity;
		this.supplierList = supplierList;
	}

	@Override
	public int getCount() {
		return supplierList.size();
	}

	@Override
	public Object getItem(int position) {
		return supplierList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_supplier_list, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_item_supplier_list);
			holder.name = (TextView) convertView.findViewById(R.id.name_item_supplier_list);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Rewritten on every bind, so a recycled row opens the supplier it now displays, not the
		// one it was first inflated for.
		holder.position = position;
		holder.name.setText(supplierList.get(position).getName());
		ImageLoader.getInstance().displayImage(supplierList.get(position).getIcon(), holder.icon,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		// 进入供货商商品页面
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh listener is set on each bind and replaces the previous one on the reused
				// row. It looks the supplier up again at click time, so a changed list is read as
				// it is then.
				Intent intent = new Intent(activity, RestockDetailsActivity.class);
				intent.putExtra("id", supplierList.get(holder.position).getId());
				intent.putExtra("superId", supplierList.get(holder.position).getSuperId());
				activity.startActivity(intent);
			}
		});
		return convertView;
	}

	class Holder {
		ImageView icon;
		TextView name;
		/**
		 * The position this row currently displays. It is written in getView and read by the click
		 * listener.
		 */
		int position;
	}
}
