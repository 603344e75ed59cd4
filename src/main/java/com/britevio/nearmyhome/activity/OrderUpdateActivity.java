/*
 * Lets the user change the quantities of an existing order's goods, delete goods and enter a new
 * price, then posts those changes to the server. The adapter takes the application's shared
 * updateGoodsList and points goodsList at it, so each quantity change or deletion writes straight
 * into that shared list. After each edit, getGoods recomputes the total with discount and freight,
 * rebuilds the comma-joined request fields and refreshes the price box. Submitting checks the
 * typed price, derives diffMoney and runs updateOrder on a worker thread, whose result comes back
 * through handler on the main thread.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class OrderUpdateActivity extends MyActivity {

	private ListView listView;
	private EditText price;
	private TextView freightView;
	private TextView minMoneyView;
	private TextView discountView;
	private Button submit;
	private Button back;
	
	private updateGoodsAdapter adapter;
	/**
	 * Ids of goods deleted with the row delete button, kept in deletion order across edits and
	 * joined into delIds by getGoods.
	 */
	private List<String> delList = new ArrayList<String>();
	
	/**
	 * This empty list is replaced by the shared list when init builds the adapter.
	 */
	private List<Goods> goodsList = new ArrayList<Goods>();
	/**
	 * Starts as the intent value, then getGoods overwrites it with the recomputed total; the
	 * submitted price is checked against that total.
	 */
	private double saleMoney;
	private double freight;
	private double minMoney;
	private double fullDiscount;
	private double discount;
	private int type;
	/**
	 * Amount the typed price takes off saleMoney, sent with the update; for example saleMoney 35
	 * and price 30 give 5.
	 */
	private double diffMoney;
	/**
	 * types through delIds are comma-joined request values rebuilt by getGoods, with one entry per
	 * goods row in list order.
	 */
	private String types = "";
	private String goodsIds = "";
	private String goodsNums = "";
	private String states = "";
	private String delIds = "";
	private String orderId = "";
	private String bussId = "";
	/**
	 * Failure message written on the worker thread and shown by handler for FAILED.
	 */
	private String info = "";
	private ProgressDialog dialog;
	/**
	 * Value 0 shows each row's delete button; any other value hides the add and minus buttons.
	 */
	private int editState;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_update);
		init();
	}

	private void init() {
		TAG = "OrderUpdateActivity";
		editState = getIntent().getIntExtra("editState", 0);
		// Defaults to 1; only type 4 turns on the full-amount discount in getGoods.
		type = getIntent().getIntExtra("type", 1);
		orderId = getIntent().getStringExtra("orderId");
		bussId = getIntent().getStringExtra("bussId");
		saleMoney = getIntent().getDoubleExtra("saleMoney", 0);
		freight = getIntent().getDoubleExtra("freight", 0);
		minMoney = getIntent().getDoubleExtra("minMoney", 0);
		fullDiscount = getIntent().getDoubleExtra("fullDiscount", 0);
		discount = getIntent().getDoubleExtra("discount", 0);
		Log.e(TAG, "type = " + type);
		Log.e(TAG, "discount = " + discount);
		
		listView = (ListView) findViewById(R.id.list_activity_order_update);
		freightView = (TextView) findViewById(R.id.freight_activity_order_update);
		minMoneyView = (TextView) findViewById(R.id.minMoney_activity_order_update);
		discountView = (TextView) findViewById(R.id.discount_activity_order_update);
		price = (EditText) findViewById(R.id.price_edit_activity_order_update);
		submit = (Button) findViewById(R.id.submit_activity_order_update);
		back = (Button) findViewById(R.id.back_activity_order_update);
		
		submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This first parse only validates the input; a non-numeric or empty box shows a
				// toast and stops here.
				try {
					Double.parseDouble(price.getText().toString());
				} catch (NumberFormatException e) {
					MyUtil.toastShow(OrderUpdateActivity.this, "请输入修改价");
					return;
				}
				// Prices above saleMoney are rejected and so are negatives, so any value from 0 to
				// saleMoney inclusive is accepted.
				if (Double.parseDouble(price.getText().toString()) > saleMoney) {
					MyUtil.toastShow(OrderUpdateActivity.this, "修改价必须小于原价");
				} else {
					if (Double.parseDouble(price.getText().toString()) < 0) {
						MyUtil.toastShow(OrderUpdateActivity.this, "修改价必须大于0");
					} else {
						// For example, saleMoney 35 and a typed 30 give diffMoney 5; the
						// difference is passed through MyUtil.formatDouble with 2 before it is
						// posted.
						diffMoney = MyUtil.formatDouble(2, saleMoney - Double.parseDouble(price.getText().toString()));
						Log.e(TAG, "diffMoney = " + diffMoney);
						updateOrder();
					}
				}
			}
		});
		
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		freightView.setText("运费" + freight + "元");
		minMoneyView.setText("满" + minMoney + "元免运费");
		discountView.setText("满" + fullDiscount + "元全场" + discount + "折");
		// Shows the intent total only until getGoods below replaces it with the recomputed total.
		price.setText(saleMoney + "");
		// Must run before getGoods, which reads goodsList and calls adapter.notifyDataSetChanged.
		adapter = new updateGoodsAdapter(app.updateGoodsList);
		listView.setAdapter(adapter);
		getGoods();
	}
	
	// Recomputes the order total and rebuilds the comma-separated request fields.
	private void getGoods() {
		// Every accumulator is reset first so each call builds the strings from scratch; without
		// this, entries from earlier calls would be appended again.
		saleMoney = 0;
		diffMoney = 0;
		types = "";
		goodsIds = "";
		goodsNums = "";
		delIds = "";
		states = "";
		// Subtotal is price times quantity summed over all rows; for example, 2 at 10 and 1 at 15
		// give 35.
		for (int i = 0; i < goodsList.size(); i++) {
			saleMoney += (goodsList.get(i).getGoodsPrice() * goodsList.get(i).getGoodsQty());
		}
		
		// Discount is a tenths value applied once the subtotal reaches fullDiscount; a subtotal of
		// 100 with discount 8 becomes 100 * 8 / 10 = 80.
		if (type == 4) {
			discountView.setVisibility(View.VISIBLE);
			if (saleMoney >= fullDiscount) {
				saleMoney = MyUtil.formatDouble(2, saleMoney * discount / 10);
			}
		}
		
		// Compared after any discount. Reaching minMoney sets every row's state to 0 and adds no
		// freight. Below it, freight is added and row states are left as they were; for example,
		// 30 under minMoney 50 with freight 5 gives 35.
		if (saleMoney >= minMoney) {
			for (int i = 0; i < goodsList.size(); i++) {
				goodsList.get(i).setState(0);
			}
		} else {
			saleMoney += freight;
		}
		
		// Each row adds one entry to each of the four strings, so their positions line up; an
		// empty list leaves all four empty.
		for (int i = 0; i < goodsList.size(); i++) {
			if (types.equals("")) {
				types += goodsList.get(i).getOrderType();
			} else {
				types += "," + goodsList.get(i).getOrderType();
			}
			
			if (goodsIds.equals("")) {
				goodsIds += goodsList.get(i).getGoodsId();
			} else {
				goodsIds += "," + goodsList.get(i).getGoodsId();
			}
			
			if (goodsNums.equals("")) {
				goodsNums += goodsList.get(i).getGoodsQty();
			} else {
				goodsNums += "," + goodsList.get(i).getGoodsQty();
			}
			
			if (states.equals("")) {
				states += goodsList.get(i).getState();
			} else {
				states += "," + goodsList.get(i).getState();
			}
			
		}
		for (int i = 0; i < delList.size(); i++) {
			Log.e(TAG, "i = " + i);
			if (delIds.equals("")) {
				delIds += delList.get(i);
			} else {
				delIds += "," + delList.get(i);
			}
		}
		adapter.notifyDataSetChanged();
		// The final total is passed through MyUtil.formatDouble with 2 and written into the price
		// box, replacing whatever the user typed.
		saleMoney = MyUtil.formatDouble(2, saleMoney);
		Log.e(TAG, "saleMoney = " + saleMoney);
		price.setText(saleMoney + "");
		Log.e(TAG, "types = " + types);
		Log.e(TAG, "goodsIds = " + goodsIds);
		Log.e(TAG, "goodsNums = " + goodsNums);
		Log.e(TAG, "delIds = " + delIds);
		Log.e(TAG, "states = " + states);
		Log.e(TAG, "diffMoney = " + diffMoney);
	}
	
	private void updateOrder() {
		// The dialog is cancelable, so the back key can close it while the request keeps running.
		dialog = ProgressDialog.show(this, null, "正在提交", false, true);
		Log.e(TAG, "userId = " + app.userId);
		Log.e(TAG, "types = " + types);
		Log.e(TAG, "goodsId = " + goodsIds);
		Log.e(TAG, "goodsNum = " + goodsNums);
		Log.e(TAG, "states = " + states);
		Log.e(TAG, "orderId = " + orderId);
		Log.e(TAG, "bussId = " + bussId);
		Log.e(TAG, "delIds = " + delIds);
		Log.e(TAG, "diffMoney = " + diffMoney);
		new Thread() {
			public void run() {
				// Values are concatenated into the form body exactly as getGoods last built them.
				String param = "userId=" + app.userId + "&types=" + types + "&goodsId=" + goodsIds + 
					"&goodsNum=" + goodsNums + "&states=" + states + "&orderId=" + orderId + "&bussId=" + bussId + "&delIds=" + delIds +
					"&diffMoney=" + diffMoney;
				String result = MyHttpClient.sPost(Constant.EDIT_ORDER, param);
				// An empty response and a JSON parse error both report the same connection-failure
				// message.
				if (!result.equals("")) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						Log.e(TAG, "updateOrder = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.SUCCESSFUL);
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
			};
		}.start();
	}
	
	/**
	 * Created with the activity on the main thread, so messages sent from the worker are handled
	 * there and can safely update views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(OrderUpdateActivity.this, "修改成功");
				// RESULT_OK tells the calling screen the order was changed before this screen
				// closes.
				setResult(RESULT_OK);
				finish();
				break;
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(OrderUpdateActivity.this, info);
				break;
			}
		};
	};
	
	/**
	 * Per-row view cache stored as the row's tag; location is reset on every bind so listeners on
	 * recycled rows act on the current position.
	 */
	class Holder {
		ImageView icon;
		TextView name;
		TextView price;
		TextView num;
		Button add;
		Button minus;
		Button del;
		int location;
	}
	
	private class updateGoodsAdapter extends BaseAdapter {

		/**
		 * This is a reference assignment, not a copy: the adapter and getGoods then share one list
		 * with the application.
		 */
		public updateGoodsAdapter(List<Goods> goodsList) {
			OrderUpdateActivity.this.goodsList = goodsList;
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
				convertView = getLayoutInflater().inflate(R.layout.item_vip_clearing_list, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon_item_vip_clearing_list);
				holder.name = (TextView) convertView.findViewById(R.id.goods_title_item_vip_clearing_list);
				holder.price = (TextView) convertView.findViewById(R.id.price_item_vip_clearing_list);
				holder.num = (TextView) convertView.findViewById(R.id.goods_num_item_vip_clearing_list);
				holder.add = (Button) convertView.findViewById(R.id.add_goods_item_vip_clearing_list);
				holder.minus = (Button) convertView.findViewById(R.id.minus_goods_item_vip_clearing_list);
				holder.del = (Button) convertView.findViewById(R.id.del_item_vip_clearing_list);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.location = position;
			if (editState == 0) {
				holder.del.setVisibility(View.VISIBLE);
			} else {
				holder.add.setVisibility(View.INVISIBLE);
				holder.minus.setVisibility(View.INVISIBLE);
			}
			// Rows with an empty icon string skip image loading; the listener callbacks do
			// nothing.
			if (!goodsList.get(position).getGoodsIcon().equals("")) {
				ImageLoader.getInstance().displayImage(goodsList.get(position).getGoodsIcon(), holder.icon, new ImageLoadingListener() {
					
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
			}
			holder.name.setText(goodsList.get(position).getGoodsName());
			holder.price.setText(goodsList.get(position).getGoodsPrice() + "");
			holder.num.setText(goodsList.get(position).getGoodsQty() + "");
			
			// Final copy for the listeners, which read itemHolder.location at click time rather
			// than the position captured here.
			final Holder itemHolder = holder;
			holder.add.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The quantity change is written into the shared Goods object, then getGoods
					// recomputes the totals and request strings.
					goodsList.get(itemHolder.location).setGoodsQty(goodsList.get(itemHolder.location).getGoodsQty() + 1);
					itemHolder.num.setText(goodsList.get(itemHolder.location).getGoodsQty() + "");
					getGoods();
				}
			});
			
			holder.minus.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The minus button does nothing at quantity 1, so it never takes a quantity
					// below 1.
					if (goodsList.get(itemHolder.location).getGoodsQty() > 1) {
						goodsList.get(itemHolder.location).setGoodsQty(goodsList.get(itemHolder.location).getGoodsQty() - 1);
						itemHolder.num.setText(goodsList.get(itemHolder.location).getGoodsQty() + "");
						getGoods();
					}
				}
			});
			
			holder.del.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The id is recorded before removal so that delIds includes it; rows after it
					// move up one position.
					delList.add(goodsList.get(itemHolder.location).getGoodsId());
					goodsList.remove(itemHolder.location);
					adapter.notifyDataSetChanged();
					getGoods();
				}
			});
			
			return convertView;
		}
		
	}
}
