/*
 * Lists VIP shops on the home screen by name and icon. Tapping a row opens VIPShopActivity with
 * the shop's id as "vipId" and its icon as "vipIcon". The Holder's position field tells the click
 * listener which shop the reused row is showing now.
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
import com.britevio.nearmyhome.activity.VIPShopActivity;
import com.britevio.nearmyhome.entity.VIPShop;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页热销推荐（VIP商家）列表
 */
public class VIPAdapter extends BaseAdapter {

	private Activity activity;
	private List<VIPShop> vipList = new ArrayList<VIPShop>();

	public VIPAdapter(Activity activity, List<VIPShop> vipList) {
		this.activity = activity;
		this.vipList = vipList;
	}

	@Override
	public int getCount() {
		return vipList.size();
	}

	@Override
	public Object getItem(int position) {
		return vipList.get(position);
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
			convertView = activity.getLayoutInflater().inflate(R.layout.item_vip_list, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_item_vip_list);
			holder.name = (TextView) convertView.findViewById(R.id.name_item_vip_list);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Updated on every bind so that a recycled row's click refers to the shop it currently
		// displays.
		holder.position = position;
		holder.name.setText(vipList.get(position).getName());
		ImageLoader.getInstance().displayImage(vipList.get(position).getIcon(), holder.icon,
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

		// 进入VIP商家页面
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is replaced on each bind and reads the list at click time, not the
				// values at bind time.
				Intent intent = new Intent(activity, VIPShopActivity.class);
				intent.putExtra("vipId", vipList.get(holder.position).getId());
				intent.putExtra("vipIcon", vipList.get(holder.position).getIcon());
				activity.startActivity(intent);
			}
		});
		return convertView;
	}

	class Holder {
		ImageView icon;
		TextView name;
		/**
		 * The position shown by this row, shared between getView and the click listener.
		 */
		int position;
	}
}
