/*
 * Shows one supplier's goods for restocking and lets the user tick items into a shared cart. Each
 * request runs on a background thread that posts the parsed page to a main-thread Handler. The
 * handler appends the page to either goodsList or searchList and refreshes that list's adapter.
 * The field type decides which list, which visible ListView and which lastTime cursor a request
 * uses. Ticks are stored in app.supplierCartMap, keyed by goods id. The check button passes
 * supplierId and superId to RestockOrderActivity, and this screen closes when that page returns.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 补货：供货商商品详情
 */
public class RestockDetailsActivity extends MyActivity {

	private Intent intent;

	private ListView listView;// 当前页面ListView
	private ListView searchListView;// 搜索结果页面ListView
	private EditText searchBar;// 搜索栏
	private Button search;// 搜索按钮
	private Button check;// 选择完了按钮

	private ImageView icon;
	private TextView name;
	private TextView total;
	private Button back;

	private ProgressDialog dialog;// 加载提示框
	/**
	 * Set by getSupplierDetails before its thread starts and read again by the worker and the
	 * handler, so a reply is filed under whichever mode the latest request chose.
	 */
	private int type;// 请求商品列表的类型 1：分页请求 2：搜索商品

	private String supplierId = "";// 供货商ID
	private String superId = "";
	private String sellerIcon = "";// 供货商头像
	private String realname = "";// 供货商昵称
	private String info = "";// 提示信息
	/**
	 * Copied from goodsTime or searchTime before each request and sent as serachDate; an empty
	 * value asks for the first page.
	 */
	private String lastTime = "";// 最后一条数据修改时间
	/**
	 * Per-list paging cursors, updated from the response's lastTime only when the returned page is
	 * non-empty.
	 */
	private String goodsTime = "";// 翻页请求时lastTime
	private String searchTime = "";// 搜索lastTime

	private List<Goods> goodsList = new ArrayList<Goods>();// 翻页请求时数据
	private List<Goods> searchList = new ArrayList<Goods>();// 搜索请求数据
	private SupplierGoodsAdapter goodsAdapter;
	private SupplierGoodsAdapter searchAdapter;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj holds the page just fetched, which may be empty; name and icon are refreshed
			// on every success from fields the worker set.
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				name.setText(realname);
				// sellerIcon stays "" until a response with at least one item supplies it, so no
				// load is attempted before then.
				if (!sellerIcon.equals("")) {
					ImageLoader.getInstance().displayImage(sellerIcon, icon,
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
				}
				// Pages are appended, not replaced, so repeated requests accumulate rows; the
				// adapter wraps this same list object, so after the first success only
				// notifyDataSetChanged is needed.
				if (type == 1) {
					goodsList.addAll((List<Goods>) msg.obj);
					if (goodsAdapter == null) {
						goodsAdapter = new SupplierGoodsAdapter(goodsList);
						listView.setAdapter(goodsAdapter);
					} else {
						goodsAdapter.notifyDataSetChanged();
					}
				}
				if (type == 2) {
					searchList.addAll((List<Goods>) msg.obj);
					if (searchAdapter == null) {
						searchAdapter = new SupplierGoodsAdapter(searchList);
						searchListView.setAdapter(searchAdapter);
					} else {
						searchAdapter.notifyDataSetChanged();
					}
				}
				break;
			// The worker sets info before sending FAILED, so the toast shows the server message or
			// the connection text.
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(RestockDetailsActivity.this, info);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restock_detail);
		init();
		// The handler runs on this thread only after onCreate returns, so dialog is already
		// assigned when any reply is handled.
		getSupplierDetails(1);
		dialog = ProgressDialog.show(this, null, "正在加载", false, true);
	}

	private void init() {
		TAG = "RestockDetailsActivity";
		// The cart map is shared through app; clearing it here makes ticks and the count start
		// empty each time this screen opens.
		app.supplierCartMap.clear();
		supplierId = getIntent().getStringExtra("id");
		superId = getIntent().getStringExtra("superId");
		searchBar = (EditText) findViewById(R.id.search_bar_restock_details);
		search = (Button) findViewById(R.id.search_restock_details);
		icon = (ImageView) findViewById(R.id.icon_restock_detail);
		name = (TextView) findViewById(R.id.name_restock_detail);
		listView = (ListView) findViewById(R.id.list_restock_detail);
		searchListView = (ListView) findViewById(R.id.list_search_restock_details);
		total = (TextView) findViewById(R.id.total_text_restock_detail);
		back = (Button) findViewById(R.id.back_restock_details);
		check = (Button) findViewById(R.id.check_goods_restock_detail);

		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses searchTime, so clicking again without editing the text fetches the next
				// page of results.
				getSupplierDetails(2);
			}
		});

		searchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Any edit drops the current results; together with the cursor reset below, the
				// next search starts from the first page.
				searchList.clear();
				if (searchAdapter != null) {
					searchAdapter.notifyDataSetChanged();
				}
				//搜索词变了，从第一页重新搜索
				searchTime = "";
			}
		});

		// 完成按钮监听器，点击时进入补货订单页面
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order page is opened only when the user's name, address and phone are all
				// non-empty.
				if (!app.userRealname.equals("") && !app.addr.equals("")
						&& !app.phone.equals("")) {
					intent = new Intent(RestockDetailsActivity.this,
							RestockOrderActivity.class);
					intent.putExtra("supplierId", supplierId);
					intent.putExtra("superId", superId);
					// Request code 1 makes onActivityResult close this screen whatever the order
					// page returns.
					RestockDetailsActivity.this.startActivityForResult(intent,
							1);
				} else {
					MyUtil.toastShow(RestockDetailsActivity.this, "用户信息不全，请在个人信息编辑中完善");
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	// 获取供货商商品列表
	// 1 分页请求 2 搜索请求
	private void getSupplierDetails(final int requestType) {
		// Mode 1 shows the paged list and reuses goodsTime; mode 2 shows the search list and
		// reuses searchTime.
		type = requestType;
		if (type == 1) {
			lastTime = goodsTime;
			listView.setVisibility(View.VISIBLE);
			searchListView.setVisibility(View.INVISIBLE);
		}
		if (type == 2) {
			lastTime = searchTime;
			searchListView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}

		// Both modes send the current search-bar text; only the date cursor sent differs between
		// them.
		new Thread() {
			public void run() {
				String param = "userId=" + app.userId + "&supplierId="
						+ supplierId + "&serachText="
						+ searchBar.getText().toString() + "&serachDate="
						+ lastTime;
				String result = MyHttpClient.sPost(Constant.SUPPLIERS_ONE, param);
				// An empty response body is reported the same way as a failed connection.
				if (!result.equals("")) {
					List<Goods> page = new ArrayList<Goods>();
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "getSupplierDetails() = "
								+ jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							JSONObject data = jsonObject.getJSONObject("data");
							JSONArray goodsInfo = data
									.getJSONArray("goodsInfo");
							// With an empty goodsInfo, the supplier fields and cursors stay
							// unchanged and an empty page still goes to the handler as SUCCESSFUL.
							if (goodsInfo.length() != 0) {
								// 获取供货商ID、头像、昵称
								supplierId = data.getString("buinId");
								sellerIcon = data.getString("sellerIcon");
								realname = data.getString("realname");
								// 获取商品列表
								if (goodsInfo.length() != 0) {
									for (int i = 0; i < goodsInfo.length(); i++) {
										Goods goods = new Goods();
										goods.setGoodsId(goodsInfo
												.getJSONObject(i).getString(
														"proId"));
										goods.setGoodsName(goodsInfo
												.getJSONObject(i).getString(
														"proName"));
										// proMoney arrives as a string; for example "12.50"
										// becomes 12.5.
										goods.setGoodsPrice(Double
												.parseDouble(goodsInfo
														.getJSONObject(i)
														.getString("proMoney")));
										goods.setGoodsIcon(goodsInfo
												.getJSONObject(i).getString(
														"proImg"));
										// 补货商品类型：5
										goods.setOrderType(5);
										page.add(goods);
									}
									// 保存最后一条数据的时间
									if (type == 1) {
										goodsTime = data.getString("lastTime");
									}
									if (type == 2) {
										searchTime = data.getString("lastTime");
									}
								}
							}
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
			};
		}.start();

	}

	/**
	 * Wraps the caller's list by reference, so rows added to that list show up after
	 * notifyDataSetChanged.
	 */
	private class SupplierGoodsAdapter extends BaseAdapter {

		private List<Goods> goodsList = new ArrayList<Goods>();

		public SupplierGoodsAdapter(List<Goods> goodsList) {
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
			// Row ids are positions, so they are not stable across list changes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			// Inflates a row only when no recycled view is given, and caches its child views in a
			// Holder stored as the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_vip_goods_list, null);
				holder.icon = (ImageView) convertView.findViewById(
						R.id.goods_icon_item_vip_goods_list);
				holder.name = (TextView) convertView.findViewById(
						R.id.goods_name_item_vip_goods_list);
				holder.price = (TextView) convertView.findViewById(
						R.id.goods_price_item_vip_goods_list);
				holder.checkBox = (CheckBox) convertView.findViewById(
						R.id.goods_select_item_vip_goods_list);
				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();
			}
			// Refreshed on every bind so listeners attached below read the row the view shows now,
			// not the one it was built for.
			holder.position = position;
			// 获取商品名字和价格
			holder.name.setText(goodsList.get(position).getGoodsName());
			// The price double is concatenated directly, so 12.5 shows as "¥12.5" and 3 shows as
			// "¥3.0".
			holder.price.setText("\u00a5" + goodsList.get(position).getGoodsPrice());

			// CheckBox状态设置
			if (!(app.supplierCartMap.containsKey(goodsList.get(holder.position)
					.getGoodsId()))) {
				holder.checkBox.setChecked(false);
			} else {
				holder.checkBox.setChecked(true);
			}
			// A final copy for the anonymous listeners; they read position from it at event time.
			final Holder itemHolder = holder;
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Keyed by goods id, so the total counts distinct goods: ticking three
							// and unticking one shows 2.
							if (isChecked) {
								app.supplierCartMap.put(goodsList
										.get(itemHolder.position).getGoodsId(),
										goodsList.get(itemHolder.position));
							} else {
								app.supplierCartMap.remove(goodsList
										.get(itemHolder.position).getGoodsId());
							}
							total.setText("已选商品种类：  "
									+ app.supplierCartMap.size());
						}
					});
			// 获取商品图片
			ImageLoader.getInstance().displayImage(
					goodsList.get(position).getGoodsIcon(), holder.icon,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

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

			// Tapping a row's picture opens GoodsBigImageActivity with that row's image URL.
			holder.icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					intent = new Intent(RestockDetailsActivity.this,
							GoodsBigImageActivity.class);
					intent.putExtra("icon", goodsList.get(itemHolder.position)
							.getGoodsIcon());
					startActivity(intent);
				}
			});
			return convertView;
		}

		class Holder {
			ImageView icon;
			TextView name;
			TextView price;
			CheckBox checkBox;
			int position;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only code 1 is used, by the check button, so any return from the order page closes this
		// screen.
		if (requestCode == 1) {
			finish();
		}
	}

}
