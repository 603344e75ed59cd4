/*
 * Lists service providers as item_service_list rows showing an icon, a name and a distance label,
 * and opens ServiceShowActivity for the tapped service. getView reuses rows through the Holder tag
 * and records the bound position so the tap listener can look up its service later. It also picks
 * the distance unit by magnitude. The type passed in is fixed per adapter, and a value of 1 hides
 * the distance on every row.
 */
package com.britevio.nearmyhome.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.activity.ServiceShowActivity;
import com.britevio.nearmyhome.entity.Services;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

public class ServiceShopListAdapter extends BaseAdapter {

	private int type = 0;
	private Activity activity;
	private List<Services> serviceShopList = new ArrayList<Services>();

	public ServiceShopListAdapter(Activity act, List<Services> list, int type) {
		activity = act;
		serviceShopList = list;
		this.type = type;
	}

	@Override
	public int getCount() {
		return serviceShopList.size();
	}

	@Override
	public Object getItem(int position) {
		return serviceShopList.get(position);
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
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_service_list, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.icon_item_service_list);
			holder.name = (TextView) convertView
					.findViewById(R.id.service_name_item_service_list);
			holder.distance = (TextView) convertView
					.findViewById(R.id.distance_item_service_list);
			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();
		// The tap listener reads this count when clicked, so a recycled row opens the service it
		// currently shows, not the one it was first built for.
		holder.count = position;
		ImageLoader.getInstance().displayImage(
				serviceShopList.get(position).getServicesIcon(), holder.icon, new ImageLoadingListener() {
					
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
		holder.name.setText(serviceShopList.get(position).getServicesName());
		// Distances of 1000 or more are divided by 1000 and labelled km; for example, 2345 becomes
		// 2.345 before MyUtil formats it. Smaller values are formatted, then cast to int, which
		// drops any fraction before the m suffix.
		if (serviceShopList.get(position).getDistance() >= 1000)
			holder.distance.setText(MyUtil.formatDouble(1,
					serviceShopList.get(position).getDistance() / 1000)
					+ "km");
		else
			holder.distance.setText((int) MyUtil.formatDouble(2,
					serviceShopList.get(position).getDistance())
					+ "m");
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,ServiceShowActivity.class);
				// The detail screen always receives type 1 here, whatever type this adapter was
				// built with.
				intent.putExtra("type", 1);
				intent.putExtra("serviceId", serviceShopList.get(holder.count).getServiceId());
				intent.putExtra("serviceIcon", serviceShopList.get(holder.count).getServicesIcon());
				activity.startActivity(intent);
			}
		});
		// INVISIBLE rather than GONE keeps the label's space in the row; since type never changes,
		// no row ever needs it made visible again.
		if(type==1){
			holder.distance.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	class Holder {
		int count;
		ImageView icon;
		TextView name;
		TextView distance;
	}

}
