/*
 * Shows one service's details taken from the launching Intent's extras and lets the user either
 * reserve it or, when the "state" extra is nonzero, open an editor for it. A reservation is
 * confirmed in a dialog, then posted from a background thread, which stores any failure text in
 * info and signals the handler. The handler then updates the UI on the main thread. serviceId is
 * filled from the Intent in init and read later by both the edit launch and the reservation
 * request. When the editor returns RESULT_OK, this screen passes RESULT_OK back to its own caller
 * and closes.
 */
package com.britevio.nearmyhome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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

public class ServiceDetailsActivity extends MyActivity{

	private Button back;
	private ImageView serviceIcon;
	private TextView serviceName;
	private TextView serviceContent;
	private TextView servicePrice;
	private Button serviceReservation;
	private Button serviceEdit;
	
	private String serviceId = "";
	private String info = "";
	
	/**
	 * Holds the "state" extra. It is 0 when the extra is absent, which shows the reservation
	 * button; any other value hides that button and shows the edit button instead.
	 */
	private int state;
	
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_details);
		
		init();
		
	}
	
	private void init() {
		TAG = "ServiceDetailsActivity";
		state = getIntent().getIntExtra("state", 0);
		serviceIcon = (ImageView) findViewById(R.id.img_activity_service_details);
		serviceContent = (TextView) findViewById(R.id.content_service_details);
		serviceName = (TextView) findViewById(R.id.name_service_details);
		servicePrice = (TextView) findViewById(R.id.price_service_details);
		back = (Button) findViewById(R.id.back_activity_service_details);
		serviceReservation = (Button) findViewById(R.id.reservation_service_details);
		serviceEdit = (Button) findViewById(R.id.edit_service_details);
		
		if (state != 0) {
			serviceReservation.setVisibility(View.INVISIBLE);
			serviceEdit.setVisibility(View.VISIBLE);
			serviceEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ServiceDetailsActivity.this,ServiceUpdateActivity.class);
					intent.putExtra("serviceId", serviceId);
					// Request code 1 is never checked in onActivityResult, so any RESULT_OK from
					// the editor closes this screen.
					startActivityForResult(intent, 1);
				}
			});
		}else {
			serviceReservation.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The request starts only from the positive button; the negative button has a
					// null listener, so it just closes the dialog.
					new AlertDialog.Builder(ServiceDetailsActivity.this).setTitle("确定预约服务？").setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							reservation();
						}
					}).setNegativeButton("否", null).create().show();
					
				}
			});
		}
		
		// An empty icon string skips loading and leaves the layout's own image in place.
		if (!getIntent().getStringExtra("serviceIcon").equals("")) {
			ImageLoader.getInstance().displayImage(getIntent().getStringExtra("serviceIcon"), serviceIcon,new ImageLoadingListener() {
				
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
		}
		
		// Set after the click listeners are attached; the listeners read the field when clicked,
		// so they see this value.
		serviceId = getIntent().getStringExtra("serviceId");
		serviceContent.setText("服务内容："+getIntent().getStringExtra("serviceContent"));
		Log.e(TAG, "serviceContent = "+getIntent().getStringExtra("serviceContent"));
		serviceName.setText(getIntent().getStringExtra("serviceName"));
		servicePrice.setText("服务价格："+getIntent().getStringExtra("servicePrice")+"元");
		
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Created on the main thread, so handleMessage runs there and is the only path by which the
	 * worker's outcome reaches the views. On success the screen finishes without calling
	 * setResult.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL: // service预约成功
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(ServiceDetailsActivity.this, "预约成功");
				finish();
				break;
			case Constant.FAILED: // service预约失败
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// info was written by the worker thread just before it sent FAILED.
				MyUtil.toastShow(ServiceDetailsActivity.this, info);
				break;
			default:
				break;
			}
		};
	};
	
	private void reservation() {
		// The final true makes the progress dialog cancelable with Back, but the request thread
		// keeps running regardless.
		dialog = ProgressDialog.show(this, null, "正在提交", false, true);
		new Thread(){
			public void run() {
				// serviceId is URL-encoded (for example "a b" becomes "a+b"), while app.userId is
				// appended as is.
				String param = "serviceId="+encodeParam(serviceId)+"&userId="+app.userId;
				String result = MyHttpClient.sPost(Constant.ADD_SER_ORDER, param);
				// An empty response string counts as a connection failure and uses a fixed
				// message.
				if (!result.equals("")) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						Log.e(TAG, "=reservation= "+jsonObject.toString());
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
	 * String.valueOf turns null into the text "null" before encoding. UTF-8 support is guaranteed
	 * by Java, so the wrap exists only to satisfy the checked exception.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancelled edit, keeps this screen open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
