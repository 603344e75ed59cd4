/*
 * Shows a shop's goods in a list, loading one page from the shop-page endpoint when the screen
 * opens and replacing it with keyword results when the user searches. Each request runs on its own
 * background thread, parses the JSON reply into Goods objects and posts them to handler, which is
 * the only place goodsList and the list view are changed. Errors travel through the shared info
 * field, which the worker thread writes before it sends FAILED. The preview button opens
 * AddShopEventActivity, and whatever it returns closes this screen too.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.GoodsAdapter;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopEventActivity extends MyActivity {

	/**
	 * Set by getHot and search before their thread starts, and dismissed by the handler on a
	 * SUCCESSFUL, SEARCH or FAILED message.
	 */
	private ProgressDialog dialog;
	private EditText searchGoods;
	private Button search, showGoods, back;
	private ListView goodsListView;
	/**
	 * Backing list handed to GoodsAdapter; the handler clears and refills it in place rather than
	 * reassigning it.
	 */
	private List<Goods> goodsList = new ArrayList<Goods>();
	/**
	 * Error text for the next FAILED message: either the server's info string or a fixed
	 * connection-failure text.
	 */
	private String info = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_event);
		init();
		getHot();
	}

	private void init() {
		TAG = "ShopEventActivity";
		// Empties a promotion map kept on the shared app object, so this screen starts with an
		// empty map on every creation.
		app.shopPromptionMap.clear();
		searchGoods = (EditText) findViewById(R.id.search_bar_activity_shop_event);
		search = (Button) findViewById(R.id.search_activity_shop_event);
		goodsListView = (ListView) findViewById(R.id.list_activity_shop_event);
		showGoods = (Button) findViewById(R.id.preview_shop_event);
		back = (Button) findViewById(R.id.back_activity_shop_event);

		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty box is refused; whitespace-only text is not equal to "" and is
				// sent as the search text.
				if (searchGoods.getText().toString().equals("")) {
					MyUtil.toastShow(ShopEventActivity.this, "请输入搜索的商品");
				} else {
					search();
				}
			}
		});

		showGoods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is what onActivityResult checks to close this screen once the
				// preview returns.
				startActivityForResult(new Intent(ShopEventActivity.this,
						AddShopEventActivity.class), 1);
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void getHot() {
		// Not indeterminate but cancelable, so the back key hides the dialog without stopping the
		// thread; the reply is still applied when it arrives.
		dialog = ProgressDialog.show(ShopEventActivity.this, null, null, false,
				true);
		new Thread() {
			public void run() {
				// On the first call from onCreate the search box is still empty, so the shop page
				// is requested with a blank search text, a fixed type=1 and a blank serachDate.
				String params = "proShopId=" + app.shopId + "&type=1&"
						+ "serachText="
						+ searchGoods.getText().toString()
						+ "&serachDate=";
				String result = MyHttpClient.sPost(
						Constant.SHOP_PAGE, params);
				// An empty reply is treated as a connection failure and shown through FAILED.
				if (!result.equals("")) {
					List<Goods> page = new ArrayList<Goods>();
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());
						if (jsonObject.getBoolean("success")) {
							// The handler replaces the list only on success, so a failed reply
							// leaves any earlier list untouched.
							JSONObject jsonObject2 = jsonObject
									.getJSONObject("data");
							JSONArray array = jsonObject2
									.getJSONArray("goodsInfo");
							for (int i = 0; i < array.length(); i++) {
								Goods goods = new Goods();
								goods.setGoodsId(array.getJSONObject(i)
										.getString("proId"));
								goods.setGoodsIcon(array.getJSONObject(i)
										.getString("proImg"));
								goods.setGoodsName(array.getJSONObject(i)
										.getString("proName"));
								goods.setStandard(array.getJSONObject(i)
										.getString("proSpbfName"));
								// Prices arrive as strings and are parsed to double, so "12.50"
								// becomes 12.5.
								goods.setOldPrice(Double.parseDouble(array
										.getJSONObject(i).getString("proMoney")));
								goods.setGoodsPrice(Double.parseDouble(array
										.getJSONObject(i).getString(
												"proDiscountPrice")));
								goods.setSold(array.getJSONObject(i)
										.getString("proSellNum"));
								// Freight and the free-freight threshold are read from data, not
								// from the item, so every item in the page gets the same pair:
								// with shopFreight "5" and shopMinMoney "30", each Goods holds 5.0
								// and 30.0.
								goods.setFreight(Double.parseDouble(jsonObject2
										.getString("shopFreight")));
								goods.setFreightFree(Double
										.parseDouble(jsonObject2
												.getString("shopMinMoney")));
								page.add(goods);
							}
							// The handler fills goodsList and builds the adapter, after the loop
							// has finished filling the page.
							handler.obtainMessage(Constant.SUCCESSFUL, page).sendToTarget();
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
	 * Same request-and-parse flow as getHot, but it calls the search endpoint keyed by
	 * productShopId, posts SEARCH, and leaves the freight fields of each Goods unset.
	 */
	private void search(){
		dialog = ProgressDialog.show(ShopEventActivity.this, null, "加载中", false,
				true);
		new Thread() {
			public void run() {
				String params = "&productShopId="
						+ app.shopId
						+ "&serachText="
						+ searchGoods.getText().toString()
						+ "&serachDate=";
				String result = MyHttpClient.sPost(
						Constant.SEARCH_PRODUCT, params);
				if (!result.equals("")) {
					List<Goods> page = new ArrayList<Goods>();
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());
						if (jsonObject.getBoolean("success")) {
							JSONObject jsonObject2 = jsonObject
									.getJSONObject("data");
							JSONArray array = jsonObject2
									.getJSONArray("goodsInfo");
							for (int i = 0; i < array.length(); i++) {
								Goods goods = new Goods();
								goods.setGoodsId(array.getJSONObject(i)
										.getString("proId"));
								goods.setGoodsIcon(array.getJSONObject(i)
										.getString("proImg"));
								goods.setGoodsName(array.getJSONObject(i)
										.getString("proName"));
								goods.setStandard(array.getJSONObject(i)
										.getString("proSpbfName"));
								goods.setOldPrice(Double.parseDouble(array
										.getJSONObject(i).getString("proMoney")));
								goods.setGoodsPrice(Double.parseDouble(array
										.getJSONObject(i).getString(
												"proDiscountPrice")));
								goods.setSold(array.getJSONObject(i)
										.getString("proSellNum"));
								page.add(goods);
							}
							handler.obtainMessage(Constant.SEARCH, page).sendToTarget();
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

	// SUCCESSFUL: goods loaded, SEARCH: search results loaded, FAILED: show the error in info
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
			case Constant.SEARCH:
				// The null check covers a message that arrives before any dialog exists; isShowing
				// skips a dialog the user has already cancelled.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				goodsList.clear();
				// msg.obj is the page list built on the worker thread; copying it into goodsList
				// here keeps every change to the shown list on the handler's thread, and a fresh
				// adapter is set each time instead of updating the old one.
				goodsList.addAll((List<Goods>) msg.obj);
				goodsListView.setAdapter(new GoodsAdapter(
						ShopEventActivity.this, goodsList, 2));
				break;
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ShopEventActivity.this, info);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the preview request uses code 1, and resultCode is not checked, so a cancelled
		// preview also closes this screen.
		if (requestCode == 1) {
			finish();
		}
	}

}
