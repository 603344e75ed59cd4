/*
 * Shows one promotion and lets the user add it to the cart. The opening intent supplies the
 * promotion id, shop id, icon URL and name. init binds the views and buttons, then getData posts
 * the promotion id on a worker thread. The worker parses both prices and the promotion's goods
 * into shared fields and sends SUCCESSFUL or FAILED to the handler. On the main thread, the
 * handler dismisses the progress dialog and then either fills the labels and list or toasts info.
 * The add button depends on promotionValue, so it cannot add anything until the response has set
 * that field.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.PromotionListAdapter;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品促销详细信息activity
 */
public class PromotionsGoodsDetails extends MyActivity {

	/**
	 * The worker thread in getData fills this list, and it reaches the adapter only after the
	 * SUCCESSFUL message. The main thread therefore reads it only after all writing is done.
	 */
	private List<Goods> promotionList = new ArrayList<Goods>();
	private ImageView icon;
	private TextView name, oldPrice, promotionsPrice;
	/**
	 * The empty defaults carry meaning: an empty shopId hides the add button, and an empty
	 * promotionValue means the prices have not arrived yet. info carries the message text from the
	 * worker thread to the FAILED branch.
	 */
	private String promotionId = "", shopId = "", iconUrl = "", nameString = "", info = "", oldPriceValue = "",
			promotionValue = "";
	private ListView promotionListView;
	private ImageButton add;

	private ProgressDialog dialog;

	private Button back;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread. The worker sends only message codes, and the data itself
			// travels through the activity's fields.
			switch (msg.what) {
			// loading failed
			case Constant.FAILED:
				// The dialog was shown as cancelable, so the user may already have dismissed it
				// before this message arrives.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(PromotionsGoodsDetails.this, info);
				break;

			// loading succeeded
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The prices are shown exactly as the server strings came, with no number
				// formatting.
				oldPrice.setText("原价：¥" + oldPriceValue);
				promotionsPrice.setText("促销价：¥" + promotionValue);
				promotionListView.setAdapter(new PromotionListAdapter(PromotionsGoodsDetails.this, promotionList));
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_promotions_details);

		// init must run before getData, because getData reads promotionId, which init takes from
		// the intent.
		init();
		getData();
	}

	private void init() {

		TAG = "PromotionsGoodsDetails";

		// The caller must pass a "shopId" extra, which may be empty, because equals is called on
		// it below.
		promotionId = getIntent().getStringExtra("id");
		shopId = getIntent().getStringExtra("shopId");
		iconUrl = getIntent().getStringExtra("icon");
		nameString = getIntent().getStringExtra("name");
		Log.e(TAG, "shopId = " + shopId);

		icon = (ImageView) findViewById(R.id.icon_promotions_details);
		name = (TextView) findViewById(R.id.goods_name_promotions_details);
		oldPrice = (TextView) findViewById(R.id.old_price_promotions_details);
		promotionsPrice = (TextView) findViewById(R.id.promotions_price_promotions_details);
		promotionListView = (ListView) findViewById(R.id.list_goods_promotion_details);
		add = (ImageButton) findViewById(R.id.add_cart_promotions_details);
		back = (Button) findViewById(R.id.back_activity_goods_promotions_details);

		// INVISIBLE hides the add button but keeps its space in the layout.
		if (shopId.equals("")) {
			add.setVisibility(View.INVISIBLE);
		}

		name.setText(nameString);
		// All four listener callbacks are empty; the loader itself puts the image into icon.
		ImageLoader.getInstance().displayImage(iconUrl, icon, new ImageLoadingListener() {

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

		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// promotionValue stays empty until the response is parsed, so a tap before then
				// only shows a wait message.
				if (promotionValue.equals("")) {
					MyUtil.toastShow(PromotionsGoodsDetails.this, "加载中，请稍后");
					return;
				}
				Goods goods = new Goods();
				// The cart entry uses the promotion price, order type 2, quantity 1, state 0 and
				// the promotion id as its goods id.
				goods.setGoodsPrice(Double.parseDouble(promotionValue));
				goods.setGoodsName(nameString);
				goods.setGoodsIcon(iconUrl);
				goods.setOrderType(2);
				goods.setGoodsId(promotionId);
				goods.setGoodsQty(1);
				goods.setState(0);
				goods.setShopId(shopId);

				// The cart is keyed by the promotion id, and the screen closes right after adding.
				app.cartMap.put(promotionId, goods);
				MyUtil.toastShow(PromotionsGoodsDetails.this, nameString + "已添加至购物车");
				PromotionsGoodsDetails.this.finish();
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PromotionsGoodsDetails.this.finish();
			}
		});
	}

	private void getData() {

		// The dialog is not indeterminate and can be cancelled by the user; it is dismissed in the
		// handler.
		dialog = ProgressDialog.show(this, null, "加载中", false, true);

		new Thread() {

			@Override
			public void run() {
				// Only the promotion id is sent, as a form string that starts with "&".
				String param = "&promotionId=" + promotionId;
				String result = MyHttpClient.sPost(Constant.PROMOTION_ONE,
						param);

				// An empty result and a JSON error both end with the same connection-failure
				// message.
				if (!result.equals("")) {

					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());

						boolean success = jsonObject.getBoolean("success");
						if (success) {

							JSONObject data = jsonObject.getJSONObject("data");
							// Both prices are set before the goods loop. If parsing fails inside
							// the loop, the prices stay set even though FAILED is sent.
							oldPriceValue = data.getString("OriginalPrice");
							promotionValue = data.getString("hotSalePrice");

							JSONArray actionGoods = data.getJSONArray("actionGoods");

							// Each entry becomes a Goods with order type 2. proMoney and proNum
							// arrive as strings and are parsed; for example, "12.50" becomes 12.5
							// and "3" becomes 3.
							for (int i = 0; i < actionGoods.length(); i++) {
								Goods goods = new Goods();
								goods.setGoodsId(actionGoods.getJSONObject(i).getString("proId"));
								goods.setGoodsPrice(Double.parseDouble(actionGoods.getJSONObject(i).getString(
										"proMoney")));
								goods.setGoodsIcon(actionGoods.getJSONObject(i).getString("proImg"));
								goods.setGoodsQty(Integer.parseInt(actionGoods.getJSONObject(i).getString("proNum")));
								goods.setGoodsName(actionGoods.getJSONObject(i).getString("proName"));
								goods.setOrderType(2);

								promotionList.add(goods);
							}

							handler.sendEmptyMessage(Constant.SUCCESSFUL);

						} else {
							// On a failed result, the server's info text becomes the toast
							// message.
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
}
