/*
 * Binds a list of Order entities into item_order_list rows and opens a detail screen when a row is
 * tapped. getView inflates a row or reuses one, caches its views in an OrderHolder, fills them
 * from the order at that position, and loads the icon asynchronously through the shared
 * ImageLoader. The order type given to the constructor stays fixed for the adapter. It decides
 * both how MyUtil styles the state button and which detail activity a tap launches.
 */
package com.britevio.nearmyhome.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.activity.ServiceOrderDetailsActivity;
import com.britevio.nearmyhome.activity.ShopOrderDetailsActivity;
import com.britevio.nearmyhome.entity.Order;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {

	private String TAG = "OrderAdapter";
	private List<Order> orderList = new ArrayList<Order>();
	private Activity activity;
	private Intent intent;
	private String info = "";
	private TextView stateBtn;
	private String orderId = "";
	private String orderNo = "";
	private int state;
	private int orderType;
	private String salePrice = "";
	private ProgressDialog dialog;

	/**
	 * Keeps the caller's list itself, so changes made to it show once notifyDataSetChanged is
	 * called. Type 1 or 3 leads to shop order details, 2 or 4 to service order details, and any
	 * other value makes taps do nothing.
	 */
	public OrderAdapter(Activity act, List<Order> orders, int type) {
		activity = act;
		orderList = orders;
		orderType = type;
	}

	@Override
	public int getCount() {
		return orderList.size();
	}

	@Override
	public Object getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OrderHolder holder;
		// A recycled row already carries its OrderHolder as its tag, so the findViewById lookups
		// run only when a row is first inflated.
		if (convertView == null) {
			holder = new OrderHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_order_list, null);
			holder.orderId = (TextView) convertView
					.findViewById(R.id.order_id_item_order_list);
			holder.goodsIcon = (ImageView) convertView
					.findViewById(R.id.goods_icon_item_order_list);
			holder.goodsName = (TextView) convertView
					.findViewById(R.id.goods_name_item_order_list);
			holder.goodsMoney = (TextView) convertView
					.findViewById(R.id.goods_money_item_order_list);
			holder.payType = (TextView) convertView
					.findViewById(R.id.payType_item_order_list);
			holder.time = (TextView) convertView
					.findViewById(R.id.time_item_order_list);
			holder.stateBtn = (Button) convertView
					.findViewById(R.id.state_btn_item_order_list);
			convertView.setTag(holder);
		} else
			holder = (OrderHolder) convertView.getTag();
		// Every listener callback is empty, so the loader's own display into the row's ImageView
		// is the only effect.
		ImageLoader.getInstance().displayImage(
				orderList.get(position).getIcon(), holder.goodsIcon, new ImageLoadingListener() {
					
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
		// The click listener reads holder.count only when tapped, so a row rebound from position 2
		// to 9 opens order 9.
		holder.count = position;
		holder.orderId.setText("订单号："
				+ orderList.get(position).getOrderId());
		holder.goodsName.setText(orderList.get(position).getName());
		holder.goodsMoney.setText("¥" + orderList.get(position).getSaleMoney());
		// Pay types 1 and 2 each set a fixed label; any other value leaves whatever text the
		// reused view already had.
		if (orderList.get(position).getPayType() == 1)
			holder.payType.setText("在线支付");
		if (orderList.get(position).getPayType() == 2)
			holder.payType.setText("货到付款");
		holder.state = orderList.get(position).getState();
		holder.time.setText(orderList.get(position).getCreatetime());

		// MyUtil sets the button from the adapter's order type together with this order's state.
		MyUtil.changeOrderStateButton(activity, holder.stateBtn, orderType,
				holder.state);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both branches send the order id, the shop or service id under different keys,
				// the icon, the name and the order type. They use the order type as request code,
				// so the result returns tagged with it.
				if (orderType == 1 || orderType == 3) {
					intent = new Intent(activity, ShopOrderDetailsActivity.class);
					intent.putExtra("orderId",
							orderList.get(holder.count).getOrderId());
					intent.putExtra("shopId",
							orderList.get(holder.count).getShopId());
					intent.putExtra("icon",
							orderList.get(holder.count).getIcon());
					intent.putExtra("name",
							orderList.get(holder.count).getName());
					intent.putExtra("orderType", orderType);
					activity.startActivityForResult(intent, orderType);
				}
				if (orderType == 2 || orderType == 4) {
					intent = new Intent(activity,
							ServiceOrderDetailsActivity.class);
					intent.putExtra("orderId",
							orderList.get(holder.count).getOrderId());
					intent.putExtra("serviceId",
							orderList.get(holder.count).getShopId());
					intent.putExtra("icon",
							orderList.get(holder.count).getIcon());
					intent.putExtra("name",
							orderList.get(holder.count).getName());
					intent.putExtra("orderType", orderType);
					activity.startActivityForResult(intent, orderType);
				}
			}
		});
		return convertView;
	}

	/**
	 * Per-row view cache stored as the row's tag; state and count are refreshed on every bind, and
	 * count is what the click listener uses to find its order.
	 */
	class OrderHolder {
		int state;
		int count;
		Button stateBtn;
		TextView orderId;
		TextView time;
		ImageView goodsIcon;
		TextView shopName;
		TextView goodsNum;
		TextView goodsName;
		TextView goodsMoney;
		TextView payType;

	}
}
