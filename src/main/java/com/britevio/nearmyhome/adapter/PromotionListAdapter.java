/*
 * Lists the goods in a promotion, each row showing the name, quantity, price and an icon loaded by
 * URL. Rows are reused through a Holder stored as the row's tag. The list given to the constructor
 * is the one read on every call.
 */
package com.britevio.nearmyhome.adapter;

import android.app.Activity;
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
import com.britevio.nearmyhome.entity.Goods;

import java.util.ArrayList;
import java.util.List;

/**
 * 促销详情中的商品列表
 */
public class PromotionListAdapter extends BaseAdapter {

	private Activity activity;
	private List<Goods> goodsList = new ArrayList<Goods>();

	public PromotionListAdapter(Activity activity, List<Goods> goodsList) {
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
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_promotion_list, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_item_promotion_list);
			holder.name = (TextView) convertView.findViewById(R.id.name_item_promotion_list);
			holder.quantity = (TextView) convertView.findViewById(R.id.quantity_item_promotion_list);
			holder.price = (TextView) convertView.findViewById(R.id.price_item_promotion_list);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Goods goods = goodsList.get(position);
		holder.name.setText(goods.getGoodsName());
		// With the default Goods quantity of 1 this shows "x1".
		holder.quantity.setText("x" + goods.getGoodsQty());
		// The price double is appended directly after the ¥ sign: 12.5 shows "¥12.5" and a whole
		// price of 3 shows "¥3.0".
		holder.price.setText("\u00a5" + goods.getGoodsPrice());
		// The listener's callbacks are all empty, so success or failure of the load changes
		// nothing in the row.
		ImageLoader.getInstance().displayImage(goods.getGoodsIcon(), holder.icon,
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

	/**
	 * Child views of one row, kept as its tag so recycled rows skip findViewById.
	 */
	class Holder {
		ImageView icon;
		TextView name;
		TextView quantity;
		TextView price;
	}
}
