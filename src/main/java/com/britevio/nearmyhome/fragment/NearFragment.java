/*
 * Lists nearby shops or services around the location stored in MyApplication and uses a radio
 * group to switch between two ListViews. Each radio change or search tap calls search. search
 * shows a progress dialog and fetches one kind of list on a worker thread, using the current
 * btnType, the location and the search text. The worker parses the JSON reply into a page of Shop
 * or Services objects and posts it to handler, with the kind in arg1. On the main thread, handler
 * replaces the matching list and adapter, or toasts info on failure. When shopList is empty, init
 * checks the shop radio button, which starts the first shop search if it was not already checked.
 */
package com.britevio.nearmyhome.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.ServiceShopListAdapter;
import com.britevio.nearmyhome.adapter.ShopAdapter;
import com.britevio.nearmyhome.entity.Services;
import com.britevio.nearmyhome.entity.Shop;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearFragment extends Fragment {

	private View view;
	private ImageView ADImage;
	private RadioGroup radioGroup;
	private EditText searchContent;
	private Button search;
	private ListView shopListView, serviceListView;
	/**
	 * Kept as a field so it can be notified; the service list's adapter is reached through
	 * serviceListView instead.
	 */
	private ShopAdapter shopAdapter;
	/**
	 * Only handler touches these lists, on the main thread; the worker fills separate page lists
	 * and hands them over in the message.
	 */
	private List<Shop> shopList = new ArrayList<Shop>();
	private List<Services> servicesList = new ArrayList<Services>();
	private ProgressDialog dialog;
	private String TAG = "NearFragment";
	private MyApplication app;
	/**
	 * 1 means shops and 2 means services; the radio listener sets it before calling search, which
	 * reads it.
	 */
	private int btnType = 1;
	/**
	 * Failure text shown by handler on FAILED; set by the worker from the server's info field or a
	 * fixed connection-failure message.
	 */
	private String info = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init(inflater);
		return view;
	}

	private void init(LayoutInflater inflater) {
		app = (MyApplication) getActivity().getApplication();
		view = inflater.inflate(R.layout.fragment_near, null);
		ADImage = (ImageView) view.findViewById(R.id.ad_fragment_near);
		radioGroup = (RadioGroup) view
				.findViewById(R.id.radio_group_near_fragment);
		searchContent = (EditText) view.findViewById(R.id.search_fragment_near);
		search = (Button) view.findViewById(R.id.search_btn_fragment_near);
		shopListView = (ListView) view
				.findViewById(R.id.list_near_shop_fragment_near);
		serviceListView = (ListView) view
				.findViewById(R.id.list_near_service_fragment_near);
		// Shops are shown first, matching the default btnType of 1.
		shopListView.setVisibility(View.VISIBLE);
		serviceListView.setVisibility(View.GONE);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.nearby_shop_near_fragment:
					// btnType is updated before search() so the snapshot taken there picks up the
					// newly chosen kind.
					btnType = 1;
					search();
					shopListView.setVisibility(View.VISIBLE);
					serviceListView.setVisibility(View.GONE);
					break;
				case R.id.nearby_service_near_fragment:
					btnType = 2;
					search();
					serviceListView.setVisibility(View.VISIBLE);
					shopListView.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
		});
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});
		if (!app.ADUrl.equals("")) {
			ImageLoader.getInstance().displayImage(app.ADUrl, ADImage,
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
		}
		// setChecked fires the group listener only if the button was not already checked, so a
		// first load happens only in that case.
		if (shopList.size() == 0) {
			RadioButton radioButton = (RadioButton) view
					.findViewById(R.id.nearby_shop_near_fragment);
			radioButton.setChecked(true);
		}
	}

	private void search() {
		// A new dialog replaces the field on each call; handler dismisses whichever one is stored
		// when a reply arrives.
		dialog = ProgressDialog
				.show(getActivity(), null, "正在加载", false, true);
		// Copied into a final local so the thread and its reply keep the kind requested even if
		// btnType changes first. For example, switching to services during a shop load still
		// delivers the shop page with arg1 = 1.
		final int type = btnType;
		new Thread() {
			public void run() {
				// With btnType 1 and the text "tea", this builds
				// "&btnType=1&longitude=<lng>&latitude=<lat>&serachText=tea&serachDate=", with the
				// date left empty.
				String param = "&btnType=" + type + "&longitude="
						+ app.longitude + "&latitude=" + app.latitude
						+ "&serachText="
						+ searchContent.getText().toString() + "&serachDate=";
				String result = MyHttpClient.sPost(
						Constant.MAIN,
						param);
				// An empty reply string is treated as a connection failure.
				if (!result.equals("")) {
					// Fresh page lists are built here so that the shared lists are only changed by
					// handler on the main thread.
					List<Shop> shopPage = new ArrayList<Shop>();
					List<Services> servicePage = new ArrayList<Services>();
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							JSONObject data = jsonObject.getJSONObject("data");
							// Only the array for the requested kind is read; the other page stays
							// empty and is not sent.
							if (type == 1) {
								JSONArray goodsInfo = data.getJSONArray("goodsInfo");
								for (int i = 0; i < goodsInfo.length(); i++) {
									Shop shop = new Shop();
									shop.setId(goodsInfo.getJSONObject(i)
											.getString("shopID"));
									shop.setIcon(goodsInfo.getJSONObject(i)
											.getString("shopIcon"));
									shop.setName(goodsInfo.getJSONObject(i)
											.getString("shopName"));
									// Distance arrives as a string and is parsed, so "1.5" becomes
									// 1.5.
									double distance = Double.parseDouble(goodsInfo.getJSONObject(i).getString("shopDistance"));
									shop.setDistance(distance);
									shopPage.add(shop);
								}
							}
							if (type == 2) {
								JSONArray serviceInfo = data.getJSONArray("serviceInfo");
								for (int i = 0; i < serviceInfo.length(); i++) {
									Services services = new Services();
									services.setServiceId(serviceInfo
											.getJSONObject(i).getString("serId"));
									services.setServicesIcon(serviceInfo
											.getJSONObject(i).getString(
													"serIcon"));
									services.setServicesName(serviceInfo
											.getJSONObject(i).getString(
													"serName"));
									double distance = Double.parseDouble(serviceInfo.getJSONObject(i).getString("serDistance"));
									services.setDistance(distance);
									servicePage.add(services);
								}
							}
							// arg1 carries the kind and obj the matching page; handler casts obj
							// according to arg1, so the two must agree.
							handler.obtainMessage(Constant.SUCCESSFUL, type, 0, type == 1 ? shopPage : servicePage).sendToTarget();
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

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The old adapter is notified after the list is refilled. A non-empty page then
				// gets a new ShopAdapter, so the notify mainly matters when the page is empty and
				// the old rows must disappear.
				if (msg.arg1 == 1) {
					shopList.clear();
					shopList.addAll((List<Shop>) msg.obj);
					if (shopAdapter != null) {
						shopAdapter.notifyDataSetChanged();
					}
					if (shopList.size() == 0) {
						MyUtil.toastShow(getActivity(), "未获取附近商店");
					} else {
						shopAdapter = new ShopAdapter(getActivity(), shopList,
								0);
						shopListView.setAdapter(shopAdapter);
					}
				}
				if (msg.arg1 == 2) {
					servicesList.clear();
					servicesList.addAll((List<Services>) msg.obj);
					// Same refresh pattern as shops, using whatever adapter the service ListView
					// currently holds.
					if (serviceListView.getAdapter() != null) {
						((BaseAdapter) serviceListView.getAdapter()).notifyDataSetChanged();
					}
					if (servicesList.size() == 0) {
						MyUtil.toastShow(getActivity(), "未获取附近服务");
					} else {
						serviceListView.setAdapter(new ServiceShopListAdapter(
								getActivity(), servicesList, 0));
					}
				}
				break;
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Shows the info text set by the worker before it sent FAILED.
				MyUtil.toastShow(getActivity(), info);
				break;
			default:
				break;
			}
		};
	};
}
