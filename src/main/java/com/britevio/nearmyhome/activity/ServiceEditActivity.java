/*
 * Lets the owner rename their service shop and save the device's current coordinates as the shop's
 * location. update and updataLocation each show a ProgressDialog, post values read from app on a
 * new thread, and report back through the single shared handler using Constant codes. On failure
 * they put the server's info text, or a fixed message, into info before signalling. A successful
 * rename copies the entered name into app.serviceName and closes the screen. A successful location
 * update only shows a toast.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

public class ServiceEditActivity extends MyActivity {
	private RelativeLayout location;
	private Button back;
	private Button ok;
	private EditText serviceName;
	private ProgressDialog dialog;
	private ImageView serviceIcon;
	private String info = "";
	
	/**
	 * The handler is bound to the main looper because it is built during construction on the main
	 * thread; the annotation only silences lint's inner-Handler warning.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL: // 修改成功
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ServiceEditActivity.this, "修改成功");
				// The name is read from the field again when the reply arrives, so text typed
				// while the request was in flight is what gets stored.
				app.serviceName = serviceName.getText().toString();
				finish();
				break;
			case Constant.FAILED: // 修改失败
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ServiceEditActivity.this, info);
				break;
			// Unlike a rename, a location success leaves the screen open so the user can still
			// edit the name.
			case Constant.LOCATION_SUCCESS: //位置修改成功
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ServiceEditActivity.this, "服务位置定位成功");
				break;
			default:
				break;
			}
		};
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_edit);
		init();
	}
	
	private void init() {
		TAG = "ServiceEditActivity";
		serviceName = (EditText) findViewById(R.id.service_name_service_edit);
		serviceIcon = (ImageView) findViewById(R.id.icon_activity_service_edit);
		location = (RelativeLayout) findViewById(R.id.location_activity_service_edit);
		back = (Button) findViewById(R.id.back_activity_service_edit);
		ok = (Button) findViewById(R.id.ok_activity_service_edit);
		
		// The image comes from app.userIcon, not from any service data; all four loading callbacks
		// are empty.
		ImageLoader.getInstance().displayImage(app.userIcon, serviceIcon,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				
			}
		} );
		location.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updataLocation();
			}


		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the exact empty string is rejected; a name of spaces passes and is sent.
				if (serviceName.getText().toString().equals("")) {
					MyUtil.toastShow(ServiceEditActivity.this, "请输入服务店名");
				}else {
					update();
				}
			}
		});
	}
	
	private void update() {
		dialog = ProgressDialog.show(this, null, "正在提交", false, true);
		new Thread(){
			public void run() {
				// Only the new name is encoded, so "A&B" becomes "A%26B" and cannot split into an
				// extra parameter. bussType=2 and the empty delivery and freePrice values are sent
				// fixed.
				String param = "userId="+app.userId+"&bussId="+app.serviceId+"&bussType=2&newName="+encodeParam(serviceName.getText().toString())+"&delivery=&freePrice=";
				String result = MyHttpClient.sPost(Constant.UPDATE_SHOP, param);
				// As in the location request, an empty reply counts as a connection failure.
				if (!result.equals("")) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						Log.e(TAG, "update = "+jsonObject.toString());
						boolean success= jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.SUCCESSFUL);
						}else {
							info = jsonObject.getString("info");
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
	 * String.valueOf maps null to "null". UTF-8 is always available in Java, so the
	 * IllegalStateException only satisfies the checked exception.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 更新服务店位置
	 */
	private void updataLocation() {
		// This replaces the shared dialog reference, so the handler dismisses whichever progress
		// dialog was shown last.
		dialog = ProgressDialog.show(this, null, "正在更新", false, true);
		new Thread(){
			public void run() {
				// The coordinates come from app and are appended by their string form without
				// encoding; type=2 matches the bussType sent by update.
				String param = "id="+app.serviceId+"&type=2&lon="+app.longitude+"&lat="+app.latitude;
				String result = MyHttpClient.sPost(Constant.SAVE_LONLAT, param);
				if (!result.equals("")) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						Log.e(TAG, "updataLocation = "+jsonObject.toString());
						boolean success= jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.LOCATION_SUCCESS);
						}else {
							info = jsonObject.getString("info");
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
}
