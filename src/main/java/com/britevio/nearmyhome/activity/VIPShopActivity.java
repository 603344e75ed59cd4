/*
 * Shows one VIP shop and its goods. onCreate runs init, which clears the app-wide VIP cart, reads
 * the shop id and icon from the launching intent and wires the buttons, and then getGoods, which
 * fetches the shop info and goods list on a worker thread. The worker fills the fields and
 * goodsList, then posts a message to handler, which runs on the main thread to fill the text
 * views, attach the adapter and close the progress dialog. The buy button opens the clearing
 * screen with the shop's pricing values, and a RESULT_OK from that screen closes this one.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.britevio.nearmyhome.adapter.VIPGoodsAdapter;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VIPShopActivity extends MyActivity {

	private ProgressDialog dialog;
	private ImageView icon;
	private TextView shopNameView, discount, freight, freightfree;
	private Button buy, back, call;
	
	private ListView goodsListView;
	private List<Goods> goodsList = new ArrayList<Goods>();
	
	/**
	 * Taken from the "vipId" intent extra; it is sent as shopId in both server requests and passed
	 * on to the clearing screen.
	 */
	private String vipId = "";
	/**
	 * Written only by the load thread from the server response, so they stay 0 until a successful
	 * load.
	 */
	private double freightValue, discountValue, freightfreeValue,shopFullDiscount;
	/**
	 * info holds the message the FAILED branch of handler shows; the worker threads set it before
	 * sending the message.
	 */
	private String info = "", shopName = "", phone = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_shop);
		// init must run first: getGoods' thread reads vipId, and handler writes to the views that
		// init looks up.
		init();
		getGoods();
	}

	private void init() {
		TAG = "VIPShopActivity";
		// The VIP cart lives in the application object, so clearing it here makes every visit to a
		// shop start with an empty cart.
		app.vipCartMap.clear();
		
		vipId = getIntent().getStringExtra("vipId");
		
		icon = (ImageView)findViewById(R.id.icon_activity_vip_shop);
		shopNameView = (TextView)findViewById(R.id.shop_name_activity_vip_shop);
		discount = (TextView)findViewById(R.id.discount_activity_vip_shop);
		freight = (TextView)findViewById(R.id.freight_activity_vip_shop);
		freightfree = (TextView)findViewById(R.id.freightfree_activity_vip_shop);
		
		goodsListView = (ListView)findViewById(R.id.list_activity_vip_shop);
		buy = (Button)findViewById(R.id.buy_activity_vip_shop);
		back = (Button)findViewById(R.id.back_activity_vip_shop);
		call = (Button)findViewById(R.id.call_activity_vip_shop);
		
		 ImageLoader.getInstance().displayImage(getIntent().getStringExtra("vipIcon"), icon, new ImageLoadingListener() {
			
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
		 
		 buy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks run in order: logged in, then non-empty real name, address and phone,
				// then a non-empty cart, and only when all three pass is the clearing screen
				// opened.
				if (app.loginState) {
					if (!app.userRealname.equals("") && !app.addr.equals("")
							&& !app.phone.equals("")) {
						if (app.vipCartMap.size() == 0) {
							MyUtil.toastShow(VIPShopActivity.this, "请选择商品");
						} else {
							Intent intent = new Intent(VIPShopActivity.this,
									VIPClearingActivity.class);
							
							intent.putExtra("vipId", vipId);
							intent.putExtra("discountValue", discountValue);
							intent.putExtra("freightValue", freightValue);
							intent.putExtra("freightfreeValue", freightfreeValue);
							intent.putExtra("shopFullDiscount", shopFullDiscount);
							
							// Request code 1 is the one onActivityResult matches.
							startActivityForResult(intent, 1);
						}
					} else {
						MyUtil.toastShow(VIPShopActivity.this, "用户信息不全，请在个人信息编辑中完善");
					}
				} else {
					MyUtil.toastShow(VIPShopActivity.this, "请先登录");
					Intent intent = new Intent(VIPShopActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		 
		 call.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MyUtil.Call(VIPShopActivity.this, phone);
					
					// The call record is sent on its own thread after the dialer is started, using
					// the phone loaded by getGoods (still "" if loading has not finished).
					recordPhone();
				}
			});
		 
		 back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}

	private void getGoods() {
		// The dialog can be cancelled by the user; otherwise handler dismisses it on UPDATE_UI or
		// FAILED.
		dialog = ProgressDialog.show(this, null, "正在加载", false, true);
		new Thread(){
			public void run() {
		    	String param = "&shopId="+vipId;
		        String result = MyHttpClient.sPost(Constant.FIND_SHOP_INFO, param);
		        
		        // An empty response is treated as a connection failure and reported through
		        // FAILED.
		        if (!result.equals("")) {
					try {
						goodsList.clear();
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							JSONObject data = jsonObject.getJSONObject("data");
							JSONArray goodsInfo = data.getJSONArray("goodsInfo");
							freightValue = data.getDouble("shopFreight");
							// The server value is divided by 10 for display; for example 85
							// becomes 8.5.
							discountValue = data.getDouble("shopDiscount")/10;
							freightfreeValue = data.getDouble("shopMinMoney");
							shopFullDiscount = data.getDouble("shopFullDiscount");
							
							shopName = data.getString("shopName");
							phone = data.getString("shopPhone");
							
							// isMsg is stored in the shared application object, where other
							// screens can read it.
							app.isMsg = data.getInt("isMsg");
							
							for (int i = 0; i < goodsInfo.length(); i++) {
								JSONObject vipGoods = goodsInfo.getJSONObject(i);
								Goods goods = new Goods();
								goods.setGoodsId(vipGoods.getString("proId"));
								goods.setGoodsName(vipGoods.getString("proName"));
								goods.setGoodsPrice(vipGoods.getDouble("proMoney"));
								goods.setGoodsIcon(vipGoods.getString("proImg"));
								// Every goods item built here gets order type 4.
								goods.setOrderType(4);
								
								goodsList.add(goods);
								
							}
							// The message is sent only after the list is fully filled, so the
							// adapter created in handler sees every item.
							handler.sendEmptyMessage(Constant.UPDATE_UI);
						} else {
							info  = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			};
		}.start();
		
	}	

	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views; nothing in this class sends SUCCESSFUL.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(VIPShopActivity.this, info);
				break;
			case Constant.UPDATE_UI:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				shopNameView.setText(shopName);
				// Doubles print with a decimal point; with shopFullDiscount 100 and discountValue
				// 8.5 the text becomes "满100.0元全场8.5折".
				discount.setText("满"+shopFullDiscount+"元全场"+discountValue+"折");
				freight.setText("配送费"+freightValue+"元");
				freightfree.setText("满"+freightfreeValue+"元免费送（24小时到货）");
				
				goodsListView.setAdapter(new VIPGoodsAdapter(VIPShopActivity.this, goodsList));
				break;
			default:
				break;
			}
		};
	};
	
	private void recordPhone() {
		new Thread(){
			public void run() {		
		        String param = "&userId="+app.userId+"&shopId="+vipId+"&type=1"+"&phoneNum="+phone;
		        String result = MyHttpClient.sPost(Constant.SAVE_PHONE_RECORD, param);
		        if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "addFavorites() = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							Log.e(TAG, "recordPhone successful");
						}else {
							info  = jsonObject.getString("info");
							Log.e(TAG, "recordPhone failed");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}
	
	/**
	 * Request 1 finishing with RESULT_OK means the order went through, so this shop screen closes
	 * as well.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			finish();
		}
	}
}
