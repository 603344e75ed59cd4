/*
 * Builds the home screen by inflating its layout, wiring the buttons and the list, and loading a
 * hot-sale list plus an ad image URL from the server on a background thread. getData posts the
 * location, parses the JSON into vipList and app.ADUrl, and then signals the handler with
 * UPDATE_UI or FAILED, setting info first on failure. The handler dismisses the progress dialog,
 * then either binds the list adapter and shows the ad image, or toasts the message. vipList lives
 * as long as the fragment instance, so a recreated view with items already loaded skips the
 * network and replays UPDATE_UI.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.activity.MainActivity;
import com.britevio.nearmyhome.adapter.VIPAdapter;
import com.britevio.nearmyhome.entity.VIPShop;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
	
	private String TAG = "HomeFragment";
	private View view;
	// 提示框
	private ProgressDialog dialog;
	// 应用加载完成的对象
	private MyApplication app;
	private MainActivity mainActivity;
	// 首页信息
	private List<VIPShop> vipList = new ArrayList<VIPShop>();

	private ImageView ADimage;
	private Button shop;
	private Button service;
	private ListView promotionsListView;

	/**
	 * Message shown by the FAILED branch; the worker thread writes it before sending FAILED, so
	 * the handler reads the new text.
	 */
	private String info = "";

	// 消息处理
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 加载数据成功
			case Constant.UPDATE_UI:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// An empty result shows a toast and sets no adapter, so whatever the list showed
				// before stays.
				if (vipList.size() == 0) {
					MyUtil.toastShow(getActivity(), "暂无热销推荐");					
				} else {
					promotionsListView.setAdapter(new VIPAdapter(getActivity(), vipList));
				}
				
				// An empty ADUrl means no ad; getData fills it from "adImg".
				if (! app.ADUrl.equals("")) {
					// All the listener callbacks are empty, so the image simply loads into ADimage
					// with no extra handling.
					ImageLoader.getInstance().displayImage(app.ADUrl, ADimage, new ImageLoadingListener() {
						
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

				break;
			// 加载数据失败
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(getActivity(), info);
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init(inflater);
		return view;
	}
	
	private void init(LayoutInflater inflater) {
		mainActivity = (MainActivity) getActivity();
		app = (MyApplication) getActivity().getApplication();

		view = inflater.inflate(R.layout.fragment_home, null);
		
		ADimage = (ImageView) view.findViewById(R.id.ad_fragment_home);
		shop = (Button) view.findViewById(R.id.shop_btn_fragment_home);
		service = (Button) view.findViewById(R.id.service_btn_fragment_shop);
		promotionsListView = (ListView) view.findViewById(R.id.list_promotions_fragment_home);

		// Cached data from an earlier view of this fragment is redrawn without another request.
		if (vipList.size() == 0) {
			getData();
		} else {
			handler.sendEmptyMessage(Constant.UPDATE_UI);
		}
		
		shop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "shop click");
				// Both buttons make the same changeFragment call on the host activity.
				mainActivity.changeFragment();
			}
		});

		service.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "service click");
				mainActivity.changeFragment();
			}
		});

		promotionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				MyUtil.toastShow(getActivity(), position + "被点击");
			}
		});

	}
	
	// 访问网络
	private void getData() {
		// Not indeterminate and cancelable, so the user can dismiss it while the request keeps
		// running.
		dialog = ProgressDialog.show(getActivity(), null, "正在加载", false, true);
		new Thread() {
			@Override
			public void run() {
				// The query starts with "&" and sends btnType, serachText and serachDate empty, so
				// only the app's longitude and latitude carry values.
				String params = "&btnType="
						+ "&longitude=" + app.longitude
						+ "&latitude=" + app.latitude
						+ "&serachText=" + ""
						+ "&serachDate=";
				String result = MyHttpClient.sPost(Constant.MAIN, params);
				// An empty response is treated the same as a connection failure.
				if (! result.equals("")) {
					try {
						// Cleared before parsing so that a repeat load replaces the list instead
						// of appending to it.
						vipList.clear();
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							JSONObject data = jsonObject.getJSONObject("data");
						
							// Set before the hot-sale array is read, so a later JSONException
							// still leaves the new ad URL in place while FAILED is sent.
							app.ADUrl = data.getString("adImg");
							
							JSONArray hotSale = data.getJSONArray("hotSale");
							// Every element must have shopId, shopIcon and promotionName; a
							// missing key throws and jumps to the catch with vipList only partly
							// filled.
							for (int i=0; i<hotSale.length(); i++) {
								JSONObject vipShop = hotSale.getJSONObject(i);
								VIPShop vip = new VIPShop();
								vip.setId(vipShop.getString("shopId"));
								vip.setIcon(vipShop.getString("shopIcon"));
								vip.setName(vipShop.getString("promotionName"));
								vipList.add(vip);
							}
							handler.sendEmptyMessage(Constant.UPDATE_UI);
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

}
