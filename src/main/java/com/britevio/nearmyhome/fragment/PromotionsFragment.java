/*
 * Shows nearby promotions in a list, with an optional ad image above it. onCreateView calls init,
 * which inflates the layout. If promotionList is still empty, init starts getPromotion's
 * background request; otherwise it posts SUCCESSFUL so the earlier results are bound again. The
 * worker thread fills promotionList and info, then messages the handler. The handler runs on the
 * thread that built the fragment, closes the progress dialog, and either sets the adapter or shows
 * a toast.
 */
package com.britevio.nearmyhome.fragment;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.ShopPromotionAdapter;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsFragment extends Fragment {
	private ImageView ADImage;
	private ListView promotionListView;
	private View view;
	private MyApplication app;
	private ProgressDialog dialog;
	private List<Goods> promotionList = new ArrayList<Goods>();
	private String TAG = "PromotionsFragment";
	private String info = "";
	private String searchDete = "";
	// SUCCESSFUL: promotions loaded, FAILED: show the error in info
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// A Handler built with no Looper binds to the creating thread's looper, so these list and
		// toast calls run on the UI thread and not on the worker.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// With an empty result the list view keeps whatever adapter it already had, and
				// only the toast is shown.
				if(promotionList.size()==0){
					MyUtil.toastShow(getActivity(), "无附近促销");
				}else{
					promotionListView.setAdapter(new ShopPromotionAdapter(
							getActivity(), promotionList, -1));
				}
				

				break;
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// info is written by the worker thread just before it sends FAILED. It holds the
				// server's "info" text or the connection-failure text.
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
		app = (MyApplication) getActivity().getApplication();
		view = inflater.inflate(R.layout.fragment_promotions, null);
		ADImage = (ImageView) view.findViewById(R.id.ad_fragment_promotions);
		promotionListView = (ListView) view
				.findViewById(R.id.list_fragment_promotions);
		// promotionList is an instance field, so it survives when the view is recreated.
		// Re-entering the fragment rebinds the cached items without a new request.
		if (promotionList.size() == 0) {
			getPromotion();
		}else{
			handler.sendEmptyMessage(Constant.SUCCESSFUL);
		}
		// An empty ADUrl means no ad image is loaded. app.ADUrl must not be null here, or equals
		// throws.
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
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
		}
	}

	private void getPromotion() {
		// The last argument makes the dialog cancelable, so the user can dismiss it while the
		// request is still running.
		dialog = ProgressDialog.show(getActivity(), null, "正在加载", false, true);
		new Thread() {

			@Override
			public void run() {
				// The query is built by plain concatenation with an empty search text. For
				// example, longitude 120.1 and latitude 30.2 give
				// "&btnType=3&longitude=120.1&latitude=30.2&serachText=&serachDate=".
				String params = "&btnType=3&longitude=" + app.longitude
						+ "&latitude=" + app.latitude + "&serachText="
						+ "&serachDate=" + searchDete;
				String response = MyHttpClient.sPost(Constant.MAIN, params);
				// An empty response string is treated as a failed connection and reported through
				// the FAILED branch.
				if (!response.equals("")) {
					try {
						JSONObject json = new JSONObject(response);
						Log.e(TAG, "getPromotion = " + json.toString());
						boolean success = json.getBoolean("success");
						if (success) {
							JSONObject data = json.getJSONObject("data");
							JSONArray goodsInfo = data
									.getJSONArray("goodsInfo");
							for (int i = 0; i < goodsInfo.length(); i++) {
								JSONObject promotion = goodsInfo
										.getJSONObject(i);
								Goods goods = new Goods();
								goods.setGoodsId(promotion
										.getString("promotionId"));
								goods.setShopId(promotion.getString("shopId"));
								// The price arrives as a string and is parsed into a double, so
								// "12.50" becomes 12.5.
								goods.setGoodsPrice(Double.parseDouble(promotion.getString("promotionPrice")));
								goods.setGoodsName(promotion
										.getString("promotionName"));
								goods.setGoodsIcon(promotion
										.getString("promotionImg"));
								// Items are appended to the list shared with the handler. Since
								// the list is never cleared, a second request adds to the items
								// already there.
								promotionList.add(goods);
							}
							handler.sendEmptyMessage(Constant.SUCCESSFUL);
						} else {
							info = json.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e) {
						// On a JSONException only the stack trace is printed. No message is sent,
						// so the handler neither closes the dialog nor shows a toast.
						e.printStackTrace();
					}
				} else {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		}.start();
	}
}
