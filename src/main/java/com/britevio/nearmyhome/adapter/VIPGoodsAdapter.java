/*
 * Lists a VIP shop's goods with name, price, icon and a checkbox. Checking a row puts that Goods
 * into app.vipCartMap keyed by goodsId, and unchecking removes it. The map lives on the
 * MyApplication object, so selections survive scrolling and are shared with any other code reading
 * it. The Holder's position field tells the checkbox listener which item a reused row shows now.
 */
package com.britevio.nearmyhome.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.entity.Goods;

import java.util.ArrayList;
import java.util.List;

/**
 * VIP商家商品列表，勾选的商品放入VIP购物车
 */
public class VIPGoodsAdapter extends BaseAdapter {

	private MyApplication app;
	private Activity activity;
	private List<Goods> goodsList = new ArrayList<Goods>();

	public VIPGoodsAdapter(Activity activity, List<Goods> goodsList) {
		// The cast requires the app's application class to be MyApplication, or a
		// ClassCastException is thrown here.
		this.app = (MyApplication) activity.getApplication();
		this.activity = activity;
		this.goodsList = goodsList;
	}

	@Override
	public int getCount() {
		return goodsList.size();
	}

	@Override
	public Object getItem(int position) {
		return goodsList.get(position);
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
			convertView = activity.getLayoutInflater().inflate(R.layout.item_vip_goods_list, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.goods_icon_item_vip_goods_list);
			holder.name = (TextView) convertView.findViewById(R.id.goods_name_item_vip_goods_list);
			holder.price = (TextView) convertView.findViewById(R.id.goods_price_item_vip_goods_list);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.goods_select_item_vip_goods_list);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Must be set before the listener is attached, because the listener resolves the item
		// through this field when toggled.
		holder.position = position;
		holder.name.setText(goodsList.get(position).getGoodsName());
		holder.price.setText("\u00a5" + goodsList.get(position).getGoodsPrice());

		// CheckBox状态按VIP购物车恢复
		holder.checkBox.setOnCheckedChangeListener(null);
		// The previous listener was removed just above. Without that, this state-restoring
		// setChecked would fire the old listener and add or remove the item the row showed before
		// recycling.
		holder.checkBox.setChecked(app.vipCartMap.containsKey(goodsList.get(position).getGoodsId()));
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Uses the position stored at bind time, so a reused row changes the cart entry of
				// the item now displayed.
				Goods goods = goodsList.get(holder.position);
				if (isChecked) {
					// Putting the same goodsId again replaces the entry, so each item is in the
					// cart at most once.
					app.vipCartMap.put(goods.getGoodsId(), goods);
				} else {
					app.vipCartMap.remove(goods.getGoodsId());
				}
			}
		});

		ImageLoader.getInstance().displayImage(goodsList.get(position).getGoodsIcon(), holder.icon,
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
		return convertView;
	}

	class Holder {
		ImageView icon;
		TextView name;
		TextView price;
		CheckBox checkBox;
		/**
		 * Bound position, read by the checkbox listener.
		 */
		int position;
	}
}
