/*
 * Edits the current shop's name, delivery fee and free-delivery threshold, and can re-send the
 * shop's stored location. Both actions are form-encoded posts run on background threads. init
 * shows app.userIcon through ImageLoader and wires the buttons. The location button asks for
 * confirmation before calling updataLocation, and the ok button runs inputCheck and then update.
 * Both workers read success and info from the JSON reply and message handler with SUCCESSFUL,
 * FAILED or LOCATION_SUCCESS. handler dismisses the progress dialog and shows a toast, and only
 * SUCCESSFUL closes the activity.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShopEditActivity extends MyActivity {

	private ImageView icon;
	private Button location, ok;
	private EditText shopName, freight, freeFreight;
	private Button back;

	/**
	 * One dialog reference is shared by update and updataLocation. Starting either request
	 * replaces the reference that handler later dismisses.
	 */
	private ProgressDialog dialog;
	/**
	 * Failure text set by whichever worker thread fails, just before it sends FAILED.
	 */
	private String info = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_edit);
		init();
	}

	private void init() {
		TAG = "ShopEditActivity";
		icon = (ImageView) findViewById(R.id.icon_activity_shop_edit);
		location = (Button) findViewById(R.id.location_activity_shop_edit);
		ok = (Button) findViewById(R.id.ok_activity_shop_edit);
		shopName = (EditText) findViewById(R.id.edit_shopName_activity_shop_edit);
		freight = (EditText) findViewById(R.id.edit_freight_activity_shop_edit);
		freeFreight = (EditText) findViewById(R.id.edit_free_freight_activity_shop_edit);
		back = (Button) findViewById(R.id.back_activity_shop_edit);
		ImageLoader.getInstance().displayImage(app.userIcon, icon,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String arg0, View arg1) {

					}

					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {

					}

					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap arg2) {

					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}
				});
		location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for confirmation before re-sending the location. The negative button has no
				// listener, so it only closes the dialog.
				new AlertDialog.Builder(ShopEditActivity.this)
						.setTitle("是否重新定位商铺位置")
						.setPositiveButton("是",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										updataLocation();
									}
								}).setNegativeButton("否", null).create().show();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (inputCheck()) {
					update();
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

	/**
	 * Only emptiness is checked, in the order name, fee, threshold, with a toast for the first
	 * empty field. The text is sent as typed apart from URL encoding.
	 */
	private boolean inputCheck() {
		boolean b = false;
		if (shopName.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入店铺名");
		} else if (freight.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入运费");
		} else if (freeFreight.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入免运费金额");
		} else {
			b = true;
		}
		return b;
	}

	private void update() {
		dialog = ProgressDialog.show(this, null, "正在加载", false, true);
		new Thread() {
			// Builds the form body by hand. User text goes through encodeParam so that & or =
			// cannot split fields, for example a name of A&B is sent as newName=A%26B. bussType is
			// always 1, and the ids from app are inserted unencoded.
			public void run() {
				// userId bussId bussType newName delivery freePrice
				String param = "userId=" + app.userId + "&bussId="
						+ app.shopId + "&bussType=" + 1 + "&newName="
						+ encodeParam(shopName.getText().toString()) + "&delivery="
						+ encodeParam(freight.getText().toString()) + "&freePrice="
						+ encodeParam(freeFreight.getText().toString());
				String result = MyHttpClient
						.sPost(Constant.UPDATE_SHOP,
								param);
				// An empty reply string takes the same connection-failure path as a JSON error.
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "update = " + jsonObject.toString());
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
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only a successful shop update closes the screen. A location update keeps it open so
			// the user can continue editing.
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ShopEditActivity.this, "修改成功");
				finish();
				break;
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ShopEditActivity.this, info);
				break;
			case Constant.LOCATION_SUCCESS:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ShopEditActivity.this, "商品位置更新成功");
				break;
			}
		};
	};

	/**
	 * Form-encodes a value as UTF-8, so a space becomes + and, for example, "12.5 " becomes
	 * "12.5+". Every Java platform supports UTF-8, so the wrapped exception is not expected to
	 * occur.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends the coordinates currently held in app.longitude and app.latitude, with type fixed at
	 * 1. On success it reports LOCATION_SUCCESS rather than SUCCESSFUL, so the activity stays
	 * open.
	 */
	private void updataLocation() {
		dialog = ProgressDialog.show(this, null, "正在更新", false, true);
		new Thread() {
			public void run() {
				// id type lon lat
				String param = "id=" + app.shopId + "&type=1" + "&lon="
						+ app.longitude + "&lat=" + app.latitude;
				String result = MyHttpClient
						.sPost(Constant.SAVE_LONLAT,
								param);
				// The same failure mapping as update: an empty reply or unparsable JSON yields the
				// generic connection-failure message.
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "updataLocation = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.LOCATION_SUCCESS);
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
}
