/*
 * Shows one order's details and lets the user move it to its next state. init reads the order id,
 * business id, order type, icon and name from the launching Intent, wires the buttons, then
 * getOrderDetails posts the ids to the server on a background thread. Each worker thread stores
 * parsed values or an error text in fields, then posts a code to handler, which runs on the main
 * thread, dismisses the shared progress dialog and fills the views, shows a toast or closes the
 * screen. The state button goes through changeOrderState, which picks an action from the order
 * type and current state, usually a confirm dialog followed by submitOrderChange.
 */
package com.britevio.nearmyhome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.entity.Services;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceOrderDetailsActivity extends Activity {
	
	private String TAG = "ServiceOrderDetailsActivity";
	private TextView orderNum;
	private TextView date;
	private TextView price;
	private TextView name;
	private TextView addr;
	private TextView serviceName;
	private TextView serviceContent;
	private TextView payType;
	private Button call;
	private Button delete;
	private Button stateBtn;
	private Button orderProcess;
	private Button back;
	private List<Services> servicesList = new ArrayList<Services>();
	/**
	 * Shared by every request: each request shows a new dialog into this field, and handleMessage
	 * dismisses whichever one is stored here.
	 */
	private ProgressDialog dialog;
	/**
	 * Error text written by a worker thread just before it sends FAILED; the handler shows it as a
	 * toast.
	 */
	private String info = "";
	private String orderId = "";
	private String bussId = "";
	/**
	 * Chooses the outer branch of changeOrderState and is passed to MyUtil.changeOrderStateButton
	 * together with state.
	 */
	private int checkType;
	private String time = "";
	private String nameStr = "";
	private String address = "";
	private String serName = "";
	private String serContent = "";
	private String phone = "";
	private double saleMoney;
	/**
	 * Server-reported state from the last successful detail load; it decides which action the
	 * state button and delete button offer.
	 */
	private int state;
	private String icon = "";
	private String shopName = "";
	/**
	 * Reused by the navigation paths that build a new Intent each time they run.
	 */
	private Intent intent;
	private int payTypeValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_order_details);
		init();
	}

	private void init() {
		orderId = getIntent().getStringExtra("orderId");
		bussId = getIntent().getStringExtra("serviceId");
		// A missing orderType extra falls back to 1, which is the first branch of
		// changeOrderState.
		checkType = getIntent().getIntExtra("orderType", 1);
		icon = getIntent().getStringExtra("icon");
		shopName = getIntent().getStringExtra("name");
		Log.e(TAG, "orderId = " + orderId);
		Log.e(TAG, "bussId = " + bussId);
		Log.e(TAG, "checkType = " + checkType);
		orderNum = (TextView) findViewById(R.id.order_num_activity_service_order_details);
		date = (TextView) findViewById(R.id.date_activity_service_order_details);
		price = (TextView) findViewById(R.id.payment_activity_service_order_details);
		name = (TextView) findViewById(R.id.consignee_activity_service_order_details);
		addr = (TextView) findViewById(R.id.address_activity_service_order_details);
		serviceName = (TextView) findViewById(R.id.service_name_activity_service_order_details);
		serviceContent = (TextView) findViewById(R.id.service_content_activity_service_order_details);
		payType = (TextView) findViewById(R.id.pay_type_activity_service_order_details);
		call = (Button) findViewById(R.id.phone_activity_service_order_details);
		delete = (Button) findViewById(R.id.delete_activity_service_order_detials);
		stateBtn = (Button) findViewById(R.id.state_activity_service_order_detials);
		orderProcess = (Button) findViewById(R.id.order_process_activity_service_order_detials);
		back = (Button) findViewById(R.id.back_activity_service_order_details);
		call.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// phone is only filled in once getOrderDetails succeeds.
				MyUtil.Call(ServiceOrderDetailsActivity.this, phone);
			}
		});
		
		stateBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the current field values, so the action depends on the state from the
				// last load.
				changeOrderState(checkType, state, orderId, icon, shopName);
			}
		});
		
		//订单流程
		orderProcess.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(ServiceOrderDetailsActivity.this, OrderProcessActivity.class);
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
		
		// Runs after the views are found and the listeners are set, because the SUCCESSFUL handler
		// writes into those views.
		getOrderDetails();
	}
	
	/*
	 * 服务器交互，获取订单详情
	 */
	private void getOrderDetails() {
		// Not indeterminate and cancelable, so the user can close it with back while the request
		// keeps running.
		dialog = ProgressDialog.show(ServiceOrderDetailsActivity.this, null, "正在加载", false, true);
		new Thread() {
			public void run() {
				// Form-encoded body, e.g. orderId "123" and bussId "45" give
				// "orderId=123&bussId=45".
				String param = "orderId="+orderId+"&bussId="+bussId;
				String result = MyHttpClient.sPost(Constant.FIND_NEW_ORDER_DETAILS_LIST, param);
				// An empty response is treated as a connection failure and goes to the else
				// branch.
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "getOrderDetails = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							servicesList.clear();
							JSONObject data = jsonObject.getJSONObject("data");
							// Every field is assigned before the message is sent, so handleMessage
							// on the main thread reads the new values.
							phone = data.getString("phone");
							state = data.getInt("state");
							serContent = data.getString("serviceContent");
							saleMoney = data.getDouble("saleMoney");
							time = data.getString("time");
							serName = data.getString("serviceTitle");
							address = data.getString("address");
							nameStr = data.getString("name");
							payTypeValue = data.getInt("payType");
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
				
			};
		}.start();
	}
	
	/**
	 * Uses the same request body as getOrderDetails but a different endpoint; it is only reachable
	 * through the delete button's listener.
	 */
	private void deleteOrder() {
		dialog = ProgressDialog.show(ServiceOrderDetailsActivity.this, null, "正在提交", false, true);
		new Thread() {
			public void run() {
				// Same format as the detail request, e.g. "orderId=123&bussId=45".
				String param = "orderId="+orderId+"&bussId="+bussId;
				String result = MyHttpClient.sPost(Constant.DEL_ORDER, param);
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
				
			};
		}.start();
	}
	
	/*
	 * 改变订单状态
	 */
	private void changeOrderState(int orderType, int state, final String orderId, String icon, String name) {
		// The outer switch is the order type and the inner one is the current state; any
		// combination not listed does nothing. Confirm dialogs call submitOrderChange with the
		// next state: type 1 goes from 3 to 4 and from 9 to 10, type 2 from 12 to 13 and from 13
		// to 14, type 3 from 2 to 3 and from 8 to 9, and type 4 from 11 to 12.
		switch (orderType) {
		case 1:
			switch (state) {
			case 1: //待付款
				intent = new Intent(ServiceOrderDetailsActivity.this, AlipayActivity.class);
				// The payment order number joins business id and order id, e.g. "45" and "123"
				// give "45123".
				intent.putExtra("orderNo", bussId+orderId);
				intent.putExtra("salePrice", saleMoney);
				startActivity(intent);
				break;
			case 3: //已发货
				new AlertDialog.Builder(ServiceOrderDetailsActivity.this)
				.setTitle("确认收货?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId, 4);
					}
				}).setNegativeButton("取消", null)
				.create().show();
				break;
			case 4: //待评价
				intent = new Intent(ServiceOrderDetailsActivity.this, AddCommentActivity.class);
				intent.putExtra("bussId", bussId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("goodsName", name);
				intent.putExtra("goodsIcon", icon);
				// Type 1 states 4 and 10 open the comment screen with request code 1, while type 2
				// state 14 uses request code 2.
				startActivityForResult(intent, 1);
				break;
			case 9: //待完成
				new AlertDialog.Builder(ServiceOrderDetailsActivity.this)
				.setTitle("确认收货?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId, 10);
					}
				}).setNegativeButton("取消", null)
				.create().show();
				break;
			case 10: //待评价
				intent = new Intent(ServiceOrderDetailsActivity.this, AddCommentActivity.class);
				intent.putExtra("bussId", bussId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("goodsName", name);
				intent.putExtra("goodsIcon", icon);
				startActivityForResult(intent, 1);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (state) {
			case 14:
				Intent intent = new Intent(ServiceOrderDetailsActivity.this, AddCommentActivity.class);
				intent.putExtra("bussId", bussId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("goodsName", name);
				intent.putExtra("goodsIcon", icon);
				startActivityForResult(intent, 2);
				break;
			case 12: //确认服务
				new AlertDialog.Builder(ServiceOrderDetailsActivity.this)
				.setTitle("确认开始服务?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId, 13);
					}
				}).setNegativeButton("取消", null)
				.create().show();
				break;
			case 13: //完成服务
				new AlertDialog.Builder(ServiceOrderDetailsActivity.this)
				.setTitle("确认服务完毕?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId, 14);
					}
				}).setNegativeButton("取消", null)
				.create().show();
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (state) {
			case 2: //等待发货
				new AlertDialog.Builder(ServiceOrderDetailsActivity.this)
				.setTitle("确认开始送货?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId, 3);
					}
				}).setNegativeButton("取消", null)
				.create().show();
				break;
			case 8: //待发货（待服务）
				new AlertDialog.Builder(ServiceOrderDetailsActivity.this)
				.setTitle("确认开始送货?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId, 9);
					}
				}).setNegativeButton("取消", null)
				.create().show();
				break;
			default:
				break;
			}
			break;
		case 4: //接单
			switch (state) {
			case 11: //待确认
				new AlertDialog.Builder(ServiceOrderDetailsActivity.this)
				.setTitle("确认接单?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrderChange(orderId, 12);
					}
				}).setNegativeButton("取消", null)
				.create().show();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The sta parameter is final so the worker thread can read it. Every state change goes to the
	 * same PAY_ORDER endpoint, and only the target state differs.
	 */
	private void submitOrderChange(String id, final int sta) {
		orderId = id;
		Log.e(TAG, "orderId = " + orderId);
		Log.e(TAG, "state = " + sta);
		dialog = ProgressDialog.show(ServiceOrderDetailsActivity.this, null, "正在提交", false, true);
		new Thread() {
			public void run() {
				// The order id sent here is bussId followed by orderId, e.g. bussId "45", orderId
				// "123", sta 4 gives "orderId=45123&state=4".
				String param = "orderId="+bussId+orderId+"&state="+sta;
				String result = MyHttpClient.sPost(Constant.PAY_ORDER, param);
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "submitOrderChange = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.SUBMIT_SUCCESSFUL);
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
				
			};
		}.start();
	}
	
	/**
	 * Created as a field during construction on the main thread, so handleMessage runs there and
	 * can touch views. Worker threads pass data to it only through fields and the message code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL: //订单详情获取成功
				// The dialog may already be gone because the user can cancel it.
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Only the value 1 gets the first label; every other value, including a missing
				// one, gets the second.
				if(payTypeValue == 1) {
					payType.setText("在线支付");
				} else {
					payType.setText("货到付款");
				}
				orderNum.setText("订单号："+orderId);
				date.setText(time);
				// Concatenating the double with an empty string gives its default text form, e.g.
				// 25.0 becomes "25.0".
				price.setText(saleMoney+"");
				name.setText("收货人："+nameStr);
				addr.setText("收货地址："+address);
				serviceName.setText(serName);
				serviceContent.setText("服务内容："+serContent);
				MyUtil.changeOrderStateButton(ServiceOrderDetailsActivity.this, stateBtn, checkType, state);
				// Only state 11 attaches a delete listener; in any other state the button is
				// grayed and no listener is set here.
				if(state == 11){
					delete.setBackgroundColor(getResources().getColor(R.color.blue1));
					delete.setOnClickListener(new OnClickListener() {
					
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(ServiceOrderDetailsActivity.this)
							.setTitle("确认删除订单？")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									deleteOrder();
								}
							}).setNegativeButton("否", null)
							.create().show();
						}
					});
				}  else {
					delete.setBackgroundColor(getResources().getColor(R.color.gray));
				}
				break;
			case Constant.FAILED: //请求失败
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ServiceOrderDetailsActivity.this, info);
				break;
			case Constant.DELETE_SUCCESS: //订单删除成功
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ServiceOrderDetailsActivity.this, "删除成功");
				// The screen closes after a delete, because there is no order left to show.
				finish();
				break;
			case Constant.SUBMIT_SUCCESSFUL: //订单提交成功
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ServiceOrderDetailsActivity.this, "已提交");
				// The screen closes after a state change instead of reloading the details.
				finish();
				break;
			default:
				break;
			}
		};
	};
	
}
