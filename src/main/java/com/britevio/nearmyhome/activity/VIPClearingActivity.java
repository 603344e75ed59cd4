/*
 * Checkout screen for the VIP cart. It reads price thresholds from the launching Intent, totals
 * the goods in app.vipCartMap, applies the free-shipping and full-amount discount rules, and lists
 * each item with +/- buttons that change the quantity and recompute the totals. After the user
 * confirms and has chosen a payment method, a background thread posts the cart as comma-joined
 * fields to the order endpoint. A Handler on the UI thread receives the outcome, clears the cart,
 * and either opens the Alipay screen or shows a toast. The fields that submitOrder sends, and the
 * total it checks, are the ones the latest getVipCart run produced.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VIPClearingActivity extends MyActivity {

	private Button back;
	private TextView discount;
	private TextView freightfree;
	private ListView goodsListView;
	/**
	 * This is a snapshot of the map's values, rebuilt by every getVipCart call in map iteration
	 * order. The adapter indexes rows into it, so row n is the nth map entry.
	 */
	public List<Goods> vipCartList = new ArrayList<Goods>();

	private RadioGroup paymentSelect;// 支付方式选择
	private double goodsPriceValue;// 商品总价
	private TextView goodsPrice;
	private double freightValue;// 满足商家要求的运费
	private TextView totalFreight;
	private double totalMoneyValue;// 总计
	private TextView totalPrice;
	private Button ok;

	/**
	 * These four comma-joined strings are built in the same loop. The nth value of each one
	 * therefore belongs to the same goods item.
	 */
	private String types = "";
	private String goodsIds = "";
	private String goodsNums = "";
	private double discountValue;// 折扣
	private double freightfreeValue;// 免运费
	private double shopFullDiscount;// 满减

	private String info = "";
	/**
	 * 0 means no payment method is chosen yet, and submission is refused. The radio listener sets
	 * it to 1 for Alipay or 2 for pay on delivery.
	 */
	private int payType = 0;

	private ProgressDialog dialog;
	private String states = "";

	private double salePrice;
	private String orderNo = "";
	private String orderName = "";
	private String vipId = "";

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The shared cart is emptied before leaving, so any screen resumed afterwards sees
				// no VIP goods.
				app.vipCartMap.clear();
				if (payType == 1) {
					Intent intent = new Intent(VIPClearingActivity.this,
							AlipayActivity.class);
					// The order number given to the payment screen is vipId followed directly by
					// the server's orderId.
					intent.putExtra("orderNo", vipId + orderNo);
					intent.putExtra("salePrice", salePrice);
					intent.putExtra("orderName", orderName);
					startActivity(intent);
				}
				if (payType == 2) {
					MyUtil.toastShow(VIPClearingActivity.this, "订单已提交");
				}
				setResult(RESULT_OK);
				finish();
				break;
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(VIPClearingActivity.this, info);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_clearing);
		init();
		getVipCart();
	}

	private void init() {
		TAG = "ShopShowActivity";
		vipId = getIntent().getStringExtra("vipId");
		// If an extra is missing it defaults to 0. A zero threshold is met by any total in
		// getVipCart.
		discountValue = getIntent().getDoubleExtra("discountValue", 0);
		freightValue = getIntent().getDoubleExtra("freightValue", 0);
		freightfreeValue = getIntent().getDoubleExtra("freightfreeValue", 0);
		shopFullDiscount = getIntent().getDoubleExtra("shopFullDiscount", 0);
		back = (Button) findViewById(R.id.back_activity_vip_clearing);
		discount = (TextView) findViewById(R.id.discount_activity_vip_clearing);
		freightfree = (TextView) findViewById(R.id.freightfree_activity_vip_clearing);
		goodsListView = (ListView) findViewById(R.id.list_activity_vip_clearing);
		paymentSelect = (RadioGroup) findViewById(R.id.payment_select_activity_vip_clearing);
		goodsPrice = (TextView) findViewById(R.id.goods_total_activity_vip_clearing);
		totalFreight = (TextView) findViewById(R.id.total_freight_activity_vip_clearing);
		totalPrice = (TextView) findViewById(R.id.total_activity_vip_clearing);
		ok = (Button) findViewById(R.id.submit_order_activity_vip_clearing);

		// The doubles print with Java's default formatting, for example 100 shows as "100.0".
		discount.setText("满" + shopFullDiscount + "元全场" + discountValue + "折");
		freightfree.setText("满" + freightfreeValue + "元免费送");

		paymentSelect
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.alipay_activity_vip_clearing:
							payType = 1;
							break;
						case R.id.pay_on_delivery_activity_vip_clearing:
							payType = 2;
							break;
						default:
							break;
						}
					}
				});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(VIPClearingActivity.this)
						.setTitle("确认提交订单？")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// The payment-method check runs only after the user
										// presses "是", so the confirmation dialog appears even
										// when no method is chosen.
										if (payType == 0) {
											MyUtil.toastShow(
													VIPClearingActivity.this,
													"请选择支付方式");
										} else {
											submitOrder();
										}

									}
								}).setNegativeButton("否", null).create().show();
			}
		});
	}

	/**
	 * This recomputes the whole checkout from the cart map. For example, goods of 120 with
	 * freightfreeValue 100, shopFullDiscount 100 and discountValue 8 give 120 >= 100, so there is
	 * no freight and 120*8/10 = 96 is the total. A goods total of 80 with both thresholds at 100
	 * and freightValue 5 gets no discount and totals 85.
	 */
	public void getVipCart() {
		goodsPriceValue = 0;
		totalMoneyValue = 0;
		vipCartList.clear();
		types = "";
		goodsIds = "";
		goodsNums = "";
		states = "";
		// state 1 means freight is charged, 0 means free shipping
		for (Map.Entry<String, Goods> entry : app.vipCartMap.entrySet()) {
			// Every item is first marked as charged freight. Its state may be flipped to 0 below,
			// and the state is written onto the shared Goods objects that later fill the states
			// field.
			entry.getValue().setState(1);
			double price = entry.getValue().getGoodsPrice()
					* entry.getValue().getGoodsQty();
			goodsPriceValue = goodsPriceValue + price;
			Log.e(TAG, "goodsPriceValue = " + goodsPriceValue);
		}

		// Both thresholds are compared against the undiscounted goods total. The discount is
		// applied only after the free-shipping decision has been made.
		if (goodsPriceValue >= freightfreeValue) {
			for (Map.Entry<String, Goods> entry : app.vipCartMap.entrySet()) {
				entry.getValue().setState(0);
			}
			if (goodsPriceValue >= shopFullDiscount) {
				// discountValue is on a ten-point scale: 8 yields 80% of the price.
				goodsPriceValue = (goodsPriceValue * discountValue) / 10.0;
			}
			totalMoneyValue = goodsPriceValue;
			totalFreight.setText("运费：0.0");
		} else {
			if (goodsPriceValue >= shopFullDiscount) {
				goodsPriceValue = (goodsPriceValue * discountValue) / 10.0;
			}
			totalMoneyValue = goodsPriceValue + freightValue;
			totalFreight.setText("运费：" + freightValue);
		}

		// The first value goes in without a separator and later ones get a leading comma, so no
		// string has a stray comma.
		for (Map.Entry<String, Goods> entry : app.vipCartMap.entrySet()) {
			if (types.equals("")) {
				types = types + entry.getValue().getOrderType();
			} else {
				types = types + "," + entry.getValue().getOrderType();
			}
			if (goodsIds.equals("")) {
				goodsIds = goodsIds + entry.getValue().getGoodsId();
			} else {
				goodsIds = goodsIds + "," + entry.getValue().getGoodsId();
			}
			if (goodsNums.equals("")) {
				goodsNums = goodsNums + entry.getValue().getGoodsQty();
			} else {
				goodsNums = goodsNums + "," + entry.getValue().getGoodsQty();
			}
			if (states.equals("")) {
				states = states + entry.getValue().getState();
			} else {
				states = states + "," + entry.getValue().getState();
			}
			vipCartList.add(entry.getValue());
		}
		// A fresh adapter is set on every recompute, so the list redraws from the rebuilt
		// vipCartList.
		goodsListView.setAdapter(new VIPClearingAdapter());
		// The total is rounded to two places here, and this rounded value is the one submitOrder
		// compares against the server's salePrice.
		goodsPriceValue = MyUtil.formatDouble(2, goodsPriceValue);
		totalMoneyValue = MyUtil.formatDouble(2, totalMoneyValue);
		goodsPrice.setText("商品总价：" + goodsPriceValue);
		totalPrice.setText("总计（元）：" + totalMoneyValue);
		Log.e(TAG, "types = " + types);
		Log.e(TAG, "goodsIds = " + goodsIds);
		Log.e(TAG, "goodsNums = " + goodsNums);
		Log.e(TAG, "states = " + states);
	}

	private void submitOrder() {
		// The last argument makes the dialog cancelable. Cancelling it does not stop the worker
		// thread, whose result still reaches the handler.
		dialog = ProgressDialog.show(VIPClearingActivity.this, null, "正在提交",
				false, true);
		new Thread() {
			@Override
			public void run() {
				// The request sends the four joined fields together with the user id and the
				// chosen payType.
				String param = "userId=" + app.userId + "&types=" + types
						+ "&goodsId=" + goodsIds + "&goodsNum=" + goodsNums
						+ "&states=" + states + "&payType=" + payType;
				String result = MyHttpClient
						.sPost(Constant.SUBMIT_ORDER,
								param);
				// An empty response is treated as a connection failure.
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							JSONObject data = jsonObject.getJSONObject("data");
							orderNo = data.getString("orderId");
							salePrice = data.getDouble("salePrice");
							orderName = data.getString("orderName");
							// A successful reply counts only if the server's salePrice, rounded to
							// two places, equals the displayed total exactly. Otherwise "提交失败" is
							// shown and no payment screen opens.
							if (totalMoneyValue == MyUtil.formatDouble(2,
									salePrice)) {
								handler.sendEmptyMessage(Constant.SUCCESSFUL);
							} else {
								info = "提交失败";
								handler.sendEmptyMessage(Constant.FAILED);
							}
						} else {
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						info = "连接服务器失败";
						handler.sendEmptyMessage(Constant.FAILED);
					}
				} else {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		}.start();
	}

	/**
	 * Each row shows one cart item with its name, unit price, quantity and icon.
	 */
	private class VIPClearingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return vipCartList.size();
		}

		@Override
		public Object getItem(int position) {
			return vipCartList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (null == convertView) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_vip_clearing_list, null);
				holder.add = (Button) convertView
						.findViewById(R.id.add_goods_item_vip_clearing_list);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.icon_item_vip_clearing_list);
				holder.minus = (Button) convertView
						.findViewById(R.id.minus_goods_item_vip_clearing_list);
				holder.name = (TextView) convertView
						.findViewById(R.id.goods_title_item_vip_clearing_list);
				holder.price = (TextView) convertView
						.findViewById(R.id.price_item_vip_clearing_list);
				holder.qty = (TextView) convertView
						.findViewById(R.id.goods_num_item_vip_clearing_list);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The listeners read this field when clicked, so it must hold the row's current
			// position every time a view is rebound.
			holder.position = position;
			holder.name.setText(vipCartList.get(position).getGoodsName());
			holder.price.setText("单价：" + vipCartList.get(position).getGoodsPrice());
			holder.qty.setText(vipCartList.get(position).getGoodsQty() + "");
			// The listener callbacks are empty, so load progress and failures are ignored.
			ImageLoader.getInstance().displayImage(
					vipCartList.get(position).getGoodsIcon(), holder.icon,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
			final Holder holder1 = holder;
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This increments the quantity on the shared Goods object and stores it back
					// under its goodsId. getVipCart then recomputes prices, freight and the submit
					// fields.
					vipCartList.get(holder1.position).setGoodsQty(
							vipCartList.get(holder1.position).getGoodsQty() + 1);
					app.vipCartMap.put(vipCartList.get(holder1.position)
							.getGoodsId(), vipCartList.get(holder1.position));
					getVipCart();
				}
			});
			holder.minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The quantity never drops below 1, so this screen cannot remove an item from
					// the cart.
					if (vipCartList.get(holder1.position).getGoodsQty() > 1) {
						vipCartList.get(holder1.position)
								.setGoodsQty(
										vipCartList.get(holder1.position)
												.getGoodsQty() - 1);
						app.vipCartMap.put(vipCartList.get(holder1.position)
								.getGoodsId(),
								vipCartList.get(holder1.position));
						getVipCart();
					}
				}
			});
			return convertView;
		}

		/**
		 * The holder caches row views on the convertView tag, so recycled rows skip the
		 * findViewById calls.
		 */
		class Holder {
			Button add;
			ImageView icon;
			Button minus;
			TextView name;
			TextView price;
			TextView qty;
			int position;
		}
	}
}
