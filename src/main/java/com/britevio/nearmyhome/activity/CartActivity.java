/*
 * Shows the goods held in app.cartMap as a list, works out the goods total, the freight and the
 * grand total, and submits the cart as an order. getCart rebuilds the list, the totals and the
 * comma-joined submit fields from the map each time it is called. The adapter's + and - buttons
 * change a quantity and then call getCart again. The submit button checks the user's profile
 * fields, asks for confirmation, runs submitCheck and then calls submitOrder. submitOrder posts on
 * a background thread and reports back to handler, which updates the UI on the main thread.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends MyActivity {

	private ListView cartListView;
	private TextView GoodsPrice;
	private TextView freight;
	private TextView totalMoney;
	private Button submit;
	private Button back;
	private RadioGroup paymentSelect;
	/**
	 * Rebuilt by getCart from the values of app.cartMap in the map's iteration order; the rows and
	 * every comma-joined submit field follow that same order.
	 */
	public List<Goods> cartList = new ArrayList<Goods>();
	private ProgressDialog dialog;
	/**
	 * Used only as a set of shop ids whose freight has already been added during one getCart pass,
	 * so each shop's freight is counted at most once.
	 */
	private Map<String, String> shopMap = new HashMap<String, String>();
	private Map<String, String> freeMap = new HashMap<String, String>();
	/**
	 * Running sums built in getCart; totalMoneyValue is the figure submitOrder compares with the
	 * server's salePrice.
	 */
	private double goodsPriceValue;
	private double freightValue;
	private double totalMoneyValue;
	/**
	 * 0 means no payment method has been chosen yet, and submitCheck then blocks submission; 1 is
	 * Alipay and 2 is pay on delivery, as set by the radio group listener and read by the handler
	 * after a successful submit.
	 */
	private int payType = 0;
	/**
	 * Message for the 1006 toast; the submit thread sets it just before sending that code.
	 */
	private String info = "";
	/**
	 * Each of these holds one comma-separated entry per cart goods, in the same order, and they
	 * are posted as types, goodsId, goodsNum and states.
	 */
	private String types = "";
	private String goodsIds = "";
	private String goodsNums = "";
	private String states = "";
	/**
	 * Filled from the server reply in submitOrder and passed on to AlipayActivity.
	 */
	private double salePrice;
	private String orderNo = "";
	private String orderName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		init();
	}

	private void init() {
		TAG = "CartActivity";
		cartListView = (ListView) findViewById(R.id.list_cart);
		GoodsPrice = (TextView) findViewById(R.id.goods_total_cart);
		freight = (TextView) findViewById(R.id.total_freight_cart);
		totalMoney = (TextView) findViewById(R.id.total_cart);
		submit = (Button) findViewById(R.id.submit_order_cart);
		back = (Button) findViewById(R.id.back_cart);
		paymentSelect = (RadioGroup) findViewById(R.id.payment_select_cart);
		paymentSelect
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any other checked id leaves payType unchanged.
						switch (checkedId) {
						case R.id.alipay_cart:
							payType = 1;
							break;
						case R.id.pay_on_delivery_cart:
							payType = 2;
							break;
						default:
							break;
						}
					}
				});
		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The real name, address and phone must all be non-empty before the confirmation
				// dialog is offered.
				if (app.userRealname.equals("") || app.addr.equals("")
						|| app.phone.equals("")) {
					MyUtil.toastShow(CartActivity.this, "用户信息不全，请在个人信息编辑中完善");
				} else {
					new AlertDialog.Builder(CartActivity.this)
							.setTitle("确定提交订单？")
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// The user info check comes first, then confirmation,
											// then submitCheck, and only after all three the
											// network submit.
											if (submitCheck()) {
												submitOrder();
											}
										}
									}).setNegativeButton("否", null).create()
							.show();
				}
			}
		});
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Fills the list and totals at once from the cart already held in app.
		getCart();
	}

	/**
	 * Returns true only when the cart has at least one entry and a payment method is chosen; each
	 * failing case shows its own toast.
	 */
	private boolean submitCheck() {
		boolean flag = false;
		if (app.cartMap.size() == 0) {
			MyUtil.toastShow(this, "请选择商品");
		} else if (payType == 0) {
			MyUtil.toastShow(this, "请选择支付方式");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Recomputes everything from app.cartMap in three passes, so it can run again after any
	 * quantity change. Example: shop S holds goods A (price 10, qty 3) and B (price 5, qty 2),
	 * giving a subtotal of 40. If A's free-freight threshold is 30 and B's is 50, A gets state 0
	 * and B keeps state 1, so S's freight is added once, taken from B.
	 */
	public void getCart() {
		// Every sum, map and joined string is reset first; otherwise each call after a + or -
		// click would add onto the previous totals.
		goodsPriceValue = 0;
		freightValue = 0;
		totalMoneyValue = 0;
		// 清除列表和各店铺总价列表
		shopMap.clear();
		freeMap.clear();
		app.sameShopMap.clear();
		cartList.clear();
		types = "";
		goodsIds = "";
		goodsNums = "";
		states = "";
		// 计算有相同商家的各店铺的订单总价格
		for (Entry<String, Goods> entry : app.cartMap.entrySet()) {
			// First pass: builds each shop's subtotal in app.sameShopMap, using goodsPrice or
			// oldPrice when goodsPrice is 0. Each goods is first marked state 1, meaning freight
			// is charged.
			double price = 0;
			if (entry.getValue().getGoodsPrice() != 0) {
				price = entry.getValue().getGoodsPrice()
						* entry.getValue().getGoodsQty();
			} else {
				price = entry.getValue().getOldPrice()
						* entry.getValue().getGoodsQty();
			}
			entry.getValue().setState(1);
			if (app.sameShopMap.containsKey(entry.getValue().getShopId())) {
				price += app.sameShopMap.get(entry.getValue().getShopId());
			}
			app.sameShopMap.put(entry.getValue().getShopId(), price);
			Log.e(TAG, "price = " + price);
		}
		for (Entry<String, Goods> entry : app.cartMap.entrySet()) {
			if (app.sameShopMap.containsKey(entry.getValue().getShopId())) {
				double price = app.sameShopMap
						.get(entry.getValue().getShopId());
				// Second pass: a goods switches to state 0 (no freight) when its shop's whole
				// subtotal reaches that goods' own freightFree value. The threshold is per goods,
				// so goods of one shop can end up with different states.
				if (price >= entry.getValue().getFreightFree()) {
					entry.getValue().setState(0);
				}
			}
		}
		// Third pass: adds each line price to the goods total and adds freight once per shop, from
		// the first state-1 goods met for that shop. It also appends the goods' order type, id,
		// quantity and state to the joined fields.
		for (Entry<String, Goods> entry : app.cartMap.entrySet()) {
			double price = 0;
			if (entry.getValue().getGoodsPrice() == 0) {
				price = entry.getValue().getOldPrice();
			} else {
				price = entry.getValue().getGoodsPrice();
			}
			goodsPriceValue += entry.getValue().getGoodsQty() * price;
			if (entry.getValue().getState() == 1) {
				if (!shopMap.containsKey(entry.getValue().getShopId())) {
					Log.e(TAG, "freightValue = " + entry.getValue().getFreight());
					freightValue += entry.getValue().getFreight();
					shopMap.put(entry.getValue().getShopId(), entry.getValue()
							.getShopId());
				}
			}
			// Reassigned on each iteration, so after the loop it holds the full goods total plus
			// freight; with an empty cart it stays 0.
			totalMoneyValue = goodsPriceValue + freightValue;

			// 设置提交数据
			if (types.equals("")) {
				types += entry.getValue().getOrderType();
			} else {
				types += "," + entry.getValue().getOrderType();
			}
			if (goodsIds.equals("")) {
				goodsIds += entry.getValue().getGoodsId();
			} else {
				goodsIds += "," + entry.getValue().getGoodsId();
			}
			if (goodsNums.equals("")) {
				goodsNums += entry.getValue().getGoodsQty();
			} else {
				goodsNums += "," + entry.getValue().getGoodsQty();
			}
			if (states.equals("")) {
				states += entry.getValue().getState();
			} else {
				states += "," + entry.getValue().getState();
			}

			// The same Goods objects held as values in app.cartMap are added, so quantity changes
			// made through the adapter act on the map's values.
			cartList.add(entry.getValue());
		}
		// A new adapter is set on every call, so each + or - click redraws the whole list from the
		// freshly built cartList.
		cartListView.setAdapter(new CartAdapter(this, cartList));
		// The totals pass through MyUtil.formatDouble(2, …) only after summing; submitOrder
		// applies the same call to the server's price before comparing the two.
		goodsPriceValue = MyUtil.formatDouble(2, goodsPriceValue);
		freightValue = MyUtil.formatDouble(2, freightValue);
		totalMoneyValue = MyUtil.formatDouble(2, totalMoneyValue);
		GoodsPrice.setText("商品总价：" + goodsPriceValue);
		freight.setText("运费：" + freightValue);
		totalMoney.setText("总计（元）：" + totalMoneyValue);
		Log.e(TAG, "types = " + types);
		Log.e(TAG, "goodsIds = " + goodsIds);
		Log.e(TAG, "goodsNums = " + goodsNums);
		Log.e(TAG, "states = " + states);
	}

	/**
	 * Binds each cart Goods to an item_cart row and handles its + and - buttons, which change the
	 * quantity and then rerun getCart.
	 */
	private class CartAdapter extends BaseAdapter {

		private String TAG = "CartAdapter";
		private Context context;
		private List<Goods> goodsList = new ArrayList<Goods>();
		private boolean showState = true;

		public CartAdapter(Context context, List<Goods> goodsList) {
			this.context = context;
			this.goodsList = goodsList;
			this.showState = true;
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
			Log.e(TAG, "position = " + position);
			GoodsHolder holder;
			// Views are inflated once per recycled row and cached in a GoodsHolder stored as the
			// view tag.
			if (convertView == null) {
				holder = new GoodsHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_cart, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.icon_item_cart);
				holder.title = (TextView) convertView
						.findViewById(R.id.goods_title_item_cart);
				holder.price = (TextView) convertView
						.findViewById(R.id.price_item_cart);
				holder.num = (TextView) convertView
						.findViewById(R.id.goods_num_item_cart);
				holder.minus = (Button) convertView
						.findViewById(R.id.minus_goods_item_cart);
				holder.add = (Button) convertView
						.findViewById(R.id.add_goods_item_cart);
				holder.freight = (TextView) convertView
						.findViewById(R.id.freight_item_cart);
				holder.freightFree = (TextView) convertView
						.findViewById(R.id.freight_free_item_cart);
				holder.total = (TextView) convertView
						.findViewById(R.id.total_amount_item_cart);

				convertView.setTag(holder);
			} else {
				holder = (GoodsHolder) convertView.getTag();
			}
			holder.numCount = goodsList.get(position).getGoodsQty();
			holder.freightCount = goodsList.get(position).getFreight();
			holder.freightFreeCount = goodsList.get(position)
					.getFreightFree();
			ImageLoader.getInstance().displayImage(
					goodsList.get(position).getGoodsIcon(), holder.icon,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
			holder.title.setText(goodsList.get(position).getGoodsName());
			// Shows oldPrice when goodsPrice is 0, the same price rule getCart uses.
			if (goodsList.get(position).getGoodsPrice() == 0) {
				holder.price.setText(goodsList.get(position).getOldPrice()
						+ "元");
				holder.priceCount = goodsList.get(position).getOldPrice();
			} else {
				holder.price.setText(goodsList.get(position).getGoodsPrice()
						+ "元");
				holder.priceCount = goodsList.get(position).getGoodsPrice();
			}
			// The click listeners read this row index through clickHolder; they are replaced on
			// every bind, so a recycled view acts on the position it currently shows.
			holder.count = position;
			holder.selectState = true;

			// 设置运费
			// 是否满足该商家订单免运费
			// 满足免运费则运费为0
			if (goodsList.get(position).getState() == 0) {
				holder.freight.setText("运费0元");
			} else {
				holder.freight.setText("运费"
						+ goodsList.get(position).getFreight() + "元");
			}

			holder.freightFree.setText("满"
					+ goodsList.get(position).getFreightFree() + "元免运费");
			holder.num.setText(holder.numCount + "");
			// The row total is price times quantity, e.g. 12.5 × 3 = 37.5.
			holder.totalCount = holder.priceCount * holder.numCount;
			holder.totalCount = MyUtil.formatDouble(2, holder.totalCount);
			holder.total.setText("¥" + holder.totalCount);
			final GoodsHolder clickHolder = holder;
			holder.add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Changes the Goods in goodsList, puts it back into app.cartMap under its
					// goods id and then recomputes all totals.
					goodsList.get(clickHolder.count).setGoodsQty(
							goodsList.get(clickHolder.count).getGoodsQty() + 1);
					app.cartMap.put(goodsList.get(clickHolder.count)
							.getGoodsId(), goodsList.get(clickHolder.count));
					getCart();
				}
			});
			holder.minus.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The quantity never goes below 1 here, so this button cannot remove a goods
					// from the cart.
					if (goodsList.get(clickHolder.count).getGoodsQty() > 1) {
						goodsList.get(clickHolder.count).setGoodsQty(
								goodsList.get(clickHolder.count).getGoodsQty() - 1);
						app.cartMap.put(goodsList.get(clickHolder.count)
								.getGoodsId(),
								goodsList.get(clickHolder.count));
						getCart();
					}
				}
			});
			if (position == cartList.size() - 1) {
				showState = false;
			}

			Log.e(TAG, "showState = " + showState);
			return convertView;
		}
	};

	/**
	 * Shows a cancelable progress dialog and posts the fields built by getCart on a background
	 * thread. It reports 1005 on success, or 1006 with info on failure.
	 */
	private void submitOrder() {
		dialog = ProgressDialog.show(this, null, "正在提交", false, true);
		new Thread() {
			public void run() {
				String param = "userId=" + app.userId + "&types=" + types
						+ "&goodsId=" + goodsIds + "&goodsNum=" + goodsNums
						+ "&states=" + states + "&payType=" + payType;
				String result = MyHttpClient.sPost(
						Constant.SUBMIT_ORDER,
						param);
				JSONObject jsonObject;
				JSONObject obj;
				// An empty result is treated as a connection failure, the same as a JSON parse
				// error.
				if (!result.equals("")) {
					try {
						jsonObject = new JSONObject(result);
						Log.e(TAG, "submitOrder = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							obj = jsonObject.getJSONObject("data");
							orderNo = obj.getString("orderId");
							salePrice = obj.getDouble("salePrice");
							orderName = obj.getString("orderName");
							// 订单总价和服务器的交易金额相等，则提交成功
							if (totalMoneyValue == MyUtil.formatDouble(2,
									salePrice)) {
								// The match uses exact double equality between the local total and
								// salePrice after formatDouble(2, …). Any difference is reported
								// as a failure even though the server returned success.
								handler.sendEmptyMessage(1005);
							} else {
								info = "提交失败";
								handler.sendEmptyMessage(1006);
							}

							Log.e(TAG, "totalMoney = " + totalMoneyValue);
							Log.e(TAG, "salePrice = " + salePrice);
						} else {
							// When success is false, the server's own message is shown.
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(1006);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						info = "连接服务器失败";
						handler.sendEmptyMessage(1006);
					}
				} else {
					info = "连接服务器失败";
					handler.sendEmptyMessage(1006);
				}
			};
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1005:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The cart is emptied only after a successful, matching submit. The Alipay screen
				// then gets orderNo with a leading "0", plus the server's salePrice and orderName.
				app.cartMap.clear();
				if (payType == 1) {
					Intent intent = new Intent(CartActivity.this,
							AlipayActivity.class);
					intent.putExtra("orderNo", "0" + orderNo);
					intent.putExtra("salePrice", salePrice);
					intent.putExtra("orderName", orderName);
					startActivity(intent);
				}
				if (payType == 2) {
					MyUtil.toastShow(CartActivity.this, "订单已提交");
				}
				// Closes the cart screen for both payment types.
				finish();
				break;
			case 1006:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(CartActivity.this, info);
				break;
			default:
				break;
			}
		}
	};
}
