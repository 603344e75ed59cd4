/*
 * Shows one order's details from the seller's side and lets the user act on it. init reads the
 * order id, shop id, icon, name and order type from the launching intent, wires the buttons, then
 * calls getOrderDetails. That method posts to the server on a worker thread, fills the shared
 * fields and goodsList, and signals the handler, which copies them into the views and enables
 * delete for some states. The state button routes through changeOrderState, which picks a dialog
 * or screen from the launch order type and the current state; confirmed changes go through
 * submitOrderChange. A result returned to this screen either closes it (RESULT_OK) or reloads the
 * details.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情（卖家）
 *
 */
public class ShopOrderDetailsActivity extends MyActivity {
	private TextView orderNum, date,name,addr,payType;
	private TextView freight,price;
	private Button call, delete, update,stateBtn,orderProcess,back;
	/**
	 * Filled by the worker thread in getOrderDetails and read by the adapter and the update
	 * button; it is cleared before each refill, so a reload replaces the items rather than
	 * appending.
	 */
	private List<Goods> goodsList = new ArrayList<Goods>();
	private ListView listView;
	/**
	 * Order state number from the server; submitOrderChange also overwrites it with the target
	 * state just before sending.
	 */
	private int state;
	/**
	 * Details and delete requests send these two ids as separate parameters, while payment and
	 * state changes send them joined as bussId+orderId.
	 */
	private String orderId = "", bussId = "";
	/**
	 * info carries the error text from a worker thread to the handler, which shows it in a toast
	 * on FAILED.
	 */
	private String info="",time = "",phone="",address="",nameStr="";
	private String shopName="";
	/**
	 * editState and type come from the server and are passed on to OrderUpdateActivity; type is
	 * also stamped on each Goods.
	 */
	private int editState,type;
	/**
	 * discount holds the server value divided by ten, so 85 from the server is stored as 8.5.
	 */
	private double freightValue,minMoney,saleMoney,fullDiscount,discount;
	private Intent intent;
	private ProgressDialog dialog;
	/**
	 * checkType is the launch intent's order type and picks the branch in changeOrderState;
	 * payTypeValue 1 displays online payment, any other value cash on delivery.
	 */
	private int checkType,payTypeValue;
	private String icon;// 商品图标
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; worker threads
	 * only set fields and send a message code.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent after a successful details load; every field the worker set is written into the
			// views here.
			case Constant.SUCCESSFUL:
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();
				if(payTypeValue==1)
					payType.setText("在线支付");
				else
					payType.setText("货到付款");
				MyUtil.changeOrderStateButton(ShopOrderDetailsActivity.this, stateBtn, checkType, state);
				orderNum.setText("订单号：" + orderId);
				date.setText(time);
				freight.setText("运费："+freightValue);
				price.setText(saleMoney+"");
				name.setText("收货人："+nameStr);
				addr.setText("收货地址："+address);
				listView.setAdapter(new orderGoodsAdapter());
				// Only states 1 and 8 get a delete listener behind a confirmation dialog; other
				// states only turn the button gray.
				if (state == 1 || state == 8) {
					delete.setBackgroundColor(getResources().getColor(R.color.blue1));
					delete.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(ShopOrderDetailsActivity.this)
									.setTitle("确认删除订单？")
									.setPositiveButton("是",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
													deleteOrder();
												}
											}).setNegativeButton("否", null).create()
									.show();
						}
					});
				} else
					delete.setBackgroundColor(getResources().getColor(R.color.gray));
				break;
			case Constant.FAILED:// 失败
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(ShopOrderDetailsActivity.this, info);
				break;
			// Both a deletion and a state change close the screen instead of reloading it.
			case Constant.DELETE_SUCCESS:// 删除订单
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(ShopOrderDetailsActivity.this, "删除成功");
				finish();
				break;
			case Constant.SUBMIT_SUCCESSFUL:// 提交订单，改变订单状态
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(ShopOrderDetailsActivity.this, "已提交");
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details);
		init();
	}
	
	private void init(){
		// TAG is used by every log call below.
		TAG="ShopEventActivity";
		orderId = this.getIntent().getStringExtra("orderId");
		bussId = this.getIntent().getStringExtra("shopId");
		icon = this.getIntent().getStringExtra("icon");
		shopName = this.getIntent().getStringExtra("name");
		// Falls back to order type 1 when the launching intent omits it.
		checkType = this.getIntent().getIntExtra("orderType", 1);
		Log.e(TAG,"orderId = "+orderId);
		Log.e(TAG,"bussId = "+bussId);
		Log.e(TAG,"orderType = "+checkType);
		orderNum = (TextView) findViewById(R.id.order_num_activity_order_details);
		date = (TextView) findViewById(R.id.date_activity_order_details);
		freight = (TextView) findViewById(R.id.freight_activity_order_details);
		price = (TextView) findViewById(R.id.payment_activity_order_details);
		name = (TextView) findViewById(R.id.consignee_activity_order_details);
		addr = (TextView) findViewById(R.id.address_activity_order_details);
		call = (Button) findViewById(R.id.phone_activity_order_details);
		delete = (Button) findViewById(R.id.delete_activity_order_detials);
		update = (Button) findViewById(R.id.update_activity_order_detials);
		stateBtn = (Button) findViewById(R.id.state_activity_order_detials);
		orderProcess = (Button) findViewById(R.id.order_process_activity_order_detials);
		back = (Button) findViewById(R.id.back_activity_order_details);
		listView = (ListView) findViewById(R.id.list_activity_order_details);
		payType = (TextView) findViewById(R.id.pay_type_activity_order_details);
		
		call.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyUtil.Call(ShopOrderDetailsActivity.this, phone);
			}
		});
		
		// Only order type 3 enables editing; the click copies goodsList into the application-wide
		// updateGoodsList so OrderUpdateActivity can read the items, then passes the pricing
		// fields as extras.
		if (checkType == 3) {// 判断订单属性
			update.setBackgroundColor(getResources().getColor(R.color.blue1));
			update.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					intent = new Intent(ShopOrderDetailsActivity.this, OrderUpdateActivity.class);
					app.updateGoodsList.clear();
					app.updateGoodsList.addAll(goodsList);
					intent.putExtra("editState", editState);
					intent.putExtra("type", type);
					intent.putExtra("orderId", orderId);
					intent.putExtra("bussId", bussId);
					intent.putExtra("freight",freightValue);
					intent.putExtra("minMoney",minMoney);
					intent.putExtra("saleMoney", saleMoney);
					intent.putExtra("fullDiscount", fullDiscount);
					intent.putExtra("discount",discount);
					// Request code 1; onActivityResult ignores the code and only looks at the
					// result code.
					startActivityForResult(intent,1);
				}
			});
		} else
			update.setBackgroundColor(getResources().getColor(R.color.gray));
		// The listener reads state at click time, so it uses the value loaded by the most recent
		// successful details request.
		stateBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG,"state = "+state);
				changeOrderState(checkType,state,orderId,icon,shopName);
			}
		});
		orderProcess.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(ShopOrderDetailsActivity.this,OrderProcessActivity.class);
				intent.putExtra("orderId", orderId);
				intent.putExtra("bussId", bussId);
				startActivity(intent);
			}
		});
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Called last so the handler finds every view and listener already set up.
		getOrderDetails();
	}

	// 获取订单详情
	private void getOrderDetails() {
		// The dialog can be cancelled by the user, which only hides it; the worker thread still
		// runs and posts its result.
		dialog = ProgressDialog.show(this,null, "正在加载", false, true);
		new Thread() {
			@Override
			public void run() {
				String result="";
				String URL = Constant.FIND_NEW_ORDER_DETAILS_LIST;
				String param = "orderId="+orderId+"&bussId="+bussId;
				result = MyHttpClient.sPost(URL, param);
				// An empty response is reported as a server connection failure.
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "getData() = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							goodsList.clear();
							JSONObject data = jsonObject.getJSONObject("data");
							phone = data.getString("phone");
							type = data.getInt("orderType");
							state = data.getInt("state");
							fullDiscount = data.getDouble("fullDiscount");
							// Scales the server discount down by ten before storing it.
							discount=data.getDouble("discount")/10;
							saleMoney = data.getDouble("saleMoney");
							time = data.getString("time");
							minMoney = data.getDouble("minMoney");
							editState = data.getInt("editState");
							address = data.getString("address");
							nameStr = data.getString("name");
							freightValue = data.getDouble("freight");
							payTypeValue = data.getInt("payType");
							JSONArray productInfo = data.getJSONArray("productInfo");
							// Each product entry becomes one Goods carrying price, image, id,
							// quantity, item type and name, plus the order's type from the
							// top-level data.
							for (int i = 0; i < productInfo.length(); i++) {
								Goods goods = new Goods();
								goods.setGoodsPrice(productInfo.getJSONObject(i).getDouble("money"));
								goods.setGoodsIcon(productInfo.getJSONObject(i).getString("img"));
								goods.setGoodsId(productInfo.getJSONObject(i).getString("id"));
								goods.setGoodsQty(productInfo.getJSONObject(i).getInt("num"));
								goods.setType(productInfo.getJSONObject(i).getInt("type"));
								goods.setGoodsName(productInfo.getJSONObject(i).getString("name"));
								goods.setOrderType(type);
								goodsList.add(goods);
							}
							// Sent only after every field and the whole list are set, so the
							// handler never reads a half-filled order.
							handler.sendEmptyMessage(Constant.SUCCESSFUL);
						} else {
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		}.start();
	}
	// 删除订单
	private void deleteOrder() {
		// Same request pattern as getOrderDetails; success sends DELETE_SUCCESS, which closes the
		// screen.
		dialog = ProgressDialog.show(this,null, "正在提交", false, true);
		new Thread() {
			@Override
			public void run() {
				String result="";
				String URL = Constant.DEL_ORDER;
				String param = "orderId="+orderId+"&bussId="+bussId;
				result = MyHttpClient.sPost(URL, param);
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "deleteOrder = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.DELETE_SUCCESS);
						} else {
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		}.start();
	}
	// 改变订单状态
	private void changeOrderState(int orderType,int state,final String orderId,String icon,String name){
		// Maps launch order type and current state to an action; for example type 3 with state 2
		// asks to confirm delivery and then submits state 3, while unlisted combinations do
		// nothing.
		switch (orderType) {
		case 1:
			switch (state) {
			case 1:
				intent=new Intent( this,AlipayActivity.class);
				// The payment screen receives the joined bussId+orderId as its order number
				// together with the sale amount.
				intent.putExtra("orderNo",bussId+orderId);
				intent.putExtra("salePrice",saleMoney);
				startActivity(intent);
				break;
			// States 3 and 9 confirm receipt and move to 4 and 10 respectively.
			case 3:
				new AlertDialog.Builder(this)
				.setTitle("确认收货?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId,4);
					}
				}).setNegativeButton("取消",null).create().show();
				break;
			// States 4 and 10 open the comment screen with request code 1; any result then closes
			// or reloads this screen.
			case 4:
				intent = new Intent(ShopOrderDetailsActivity.this, AddCommentActivity.class);
				intent.putExtra("bussId", bussId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("goodsName", name);
				intent.putExtra("goodsIcon", icon);
				startActivityForResult(intent,1);
				break;
			case 9:
				new AlertDialog.Builder(this)
				.setTitle("确认收货?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId,10);
					}
				}).setNegativeButton("取消",null).create().show();
				break;
			case 10://进入评论界面
				intent = new Intent(ShopOrderDetailsActivity.this, AddCommentActivity.class);
				intent.putExtra("bussId", bussId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("goodsName", name);
				intent.putExtra("goodsIcon", icon);
				startActivityForResult(intent,1);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (state) {
			case 10:
				// A local Intent is used here, and request code 2, unlike the other branches;
				// onActivityResult treats both codes alike.
				Intent intent = new Intent(ShopOrderDetailsActivity.this, AddCommentActivity.class);
				intent.putExtra("bussId", bussId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("goodsName", name);
				intent.putExtra("goodsIcon", icon);
				startActivityForResult(intent,2);
				break;
			// Service orders step from 12 to 13 to start the service and from 13 to 14 to finish
			// it, each after a confirmation.
			case 12:
				new AlertDialog.Builder(this)
				.setTitle("确认开始服务?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId,13);
					}
				}).setNegativeButton("取消",null).create().show();
			
				break;
			case 13:
				new AlertDialog.Builder(this)
				.setTitle("确认服务完毕?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId,14);
					}
				}).setNegativeButton("取消",null).create().show();
			break;
			default:
				break;
			}
			break;
		// Type 3 orders start delivery from state 2 to 3, or from 8 to 9.
		case 3:
			switch (state) {
			case 2:
				new AlertDialog.Builder(this)
				.setTitle("确认开始送货?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId,3);
					}
				}).setNegativeButton("取消",null).create().show();
				break;
			case 8:
				new AlertDialog.Builder(this)
				.setTitle("确认开始送货?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId,9);
					}
				}).setNegativeButton("取消",null).create().show();
				break;
			default:
				break;
			}
			break;
		// Type 4 orders accept the order by moving from state 11 to 12.
		case 4:
			switch (state) {
			case 11://确认接单
				new AlertDialog.Builder(this)
				.setTitle("确认接单?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId,12);
					}
				}).setNegativeButton("取消",null).create().show();
				break;
			default:
				break;
			}
			break;
		}
	}
	//提交订单，改变订单状态
	private void submitOrderChange(String id,int sta){
		// The fields are overwritten before the thread starts because the thread builds its
		// request from them.
		orderId=id;
		state=sta;
		Log.e(TAG,"orderId = "+orderId);
		Log.e(TAG,"state = "+state);
		dialog = ProgressDialog.show(this,null, "正在提交", false, true);
		new Thread(){
			public void run() {
				String result="";
				String URL=Constant.PAY_ORDER;
				// The shop id and order id are joined: bussId "S1" with orderId "42" and target
				// state 4 gives "orderId=S142&state=4".
				String param="orderId="+bussId+orderId+"&state="+state;
				result=MyHttpClient.sPost(URL, param);
				if(!result.equals("")){
					try {
						JSONObject jsonObject=new JSONObject(result);
						Log.e(TAG, "submitOrderChange = "+jsonObject.toString());
						boolean success=jsonObject.getBoolean("success");
						if(success){
							handler.sendEmptyMessage(Constant.SUBMIT_SUCCESSFUL);
						}else{
							info=jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					info="连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		}.start();
	}
	
	/**
	 * Caches a row's views and the position it currently shows; location is refreshed on every
	 * getView so a click handler on a reused row reads the current item.
	 */
	class Holder {
		ImageView icon;
		TextView name, price, num;
		Button add, minus;
		int location;
	}

	/**
	 * Reads goodsList directly, so it must only be attached after the list is filled, as the
	 * SUCCESSFUL branch does.
	 */
	private class orderGoodsAdapter extends BaseAdapter {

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
				convertView = getLayoutInflater().inflate(
						R.layout.item_vip_clearing_list, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.icon_item_vip_clearing_list);
				holder.name = (TextView) convertView
						.findViewById(R.id.goods_title_item_vip_clearing_list);
				holder.price = (TextView) convertView
						.findViewById(R.id.price_item_vip_clearing_list);
				holder.num = (TextView) convertView
						.findViewById(R.id.goods_num_item_vip_clearing_list);
				holder.add = (Button) convertView
						.findViewById(R.id.add_goods_item_vip_clearing_list);
				holder.minus = (Button) convertView
						.findViewById(R.id.minus_goods_item_vip_clearing_list);
				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();
			holder.location = position;
			// Quantity buttons are hidden because this list is read-only.
			holder.add.setVisibility(View.INVISIBLE);
			holder.minus.setVisibility(View.INVISIBLE);
			// Items with an empty icon URL skip loading; the listener's callbacks are all empty.
			if (!goodsList.get(position).getGoodsIcon().equals("")) {
				ImageLoader.getInstance().displayImage(
						goodsList.get(position).getGoodsIcon(), holder.icon,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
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
			}
			holder.name.setText(goodsList.get(position).getGoodsName());
			holder.price.setText("单价："
					+ goodsList.get(position).getGoodsPrice());
			holder.num.setText("数量："
					+ goodsList.get(position).getGoodsQty());
			// Only items of type 1 are clickable and open the promotion details with an empty shop
			// id.
			if(goodsList.get(position).getType()==1){
				convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						intent = new Intent(
								ShopOrderDetailsActivity.this,
								PromotionsGoodsDetails.class);
						intent.putExtra("shopId", "");
						intent.putExtra("id", goodsList.get(holder.location).getGoodsId());
						intent.putExtra("icon", goodsList.get(holder.location).getGoodsIcon());
						intent.putExtra("name", goodsList.get(holder.location).getGoodsName());
						startActivity(intent);
					}
				});
			}
			return convertView;
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned result closes this screen on RESULT_OK; any other result code reloads the
		// order details.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK)
			finish();
		else
			getOrderDetails();
	}
}
