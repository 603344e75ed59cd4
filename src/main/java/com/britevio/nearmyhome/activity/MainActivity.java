/*
 * Hosts the app's four tab screens and keeps the signed-in user up to date from location fixes. A
 * bottom RadioGroup swaps Home, Near, Promotions and My fragments into content_main; each fragment
 * is created on first use and then reused. The Baidu LocationClient is configured and started on a
 * worker thread. Each fix reloads the saved name and password from SharedPreferences and, if a
 * name exists, autoLogin posts them to the login URL and copies the reply onto the shared
 * MyApplication. The My tab opens LoginActivity for a result; on success the user is saved and the
 * handler rebuilds MyFragment.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.fragment.HomeFragment;
import com.britevio.nearmyhome.fragment.MyFragment;
import com.britevio.nearmyhome.fragment.NearFragment;
import com.britevio.nearmyhome.fragment.PromotionsFragment;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	private String TAG = "MainActivity";
	
	/** 自定义Application */
	private MyApplication app;
	/** 本地配置存储 */
	private SharedPreferences sp;
	/** 密码加密 */
	private String MD5pass = "";
	/** 定位客户端 */
	private LocationClient mLocationClient = null;
	
	/** 首页 */
	private HomeFragment homeFragment;
	/** 附近 */
	public NearFragment nearFragment;
	/** 促销 */
	private PromotionsFragment promotionsFragment;
	/** 我 */
	private MyFragment myFragment;
	/** 底部导航栏 */
	private RadioGroup navigationBar; 
	
	/** 消息提醒的小点 */
	private TextView point;
	
	/**
	 * Runs on the main thread, so onActivityResult can post UPDATE_MY to it. A new MyFragment is
	 * built rather than reusing the old one, so it reads the login state again.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.UPDATE_MY:
				myFragment = new MyFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_main, myFragment).commit();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		init();
	}

	/**
	 * 初始化
	 */
	private void init(){
		app = (MyApplication) getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		//获取屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		app.screenWidth = dm.widthPixels;
		app.screenHeight = dm.heightPixels;
		
		/** 获取地理位置信息 */
		mLocationClient = new LocationClient(this);

		// With a 5-minute scan span this fires on each periodic fix. So loadUser, and through it
		// autoLogin, runs again every time rather than once.
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					loadUser();
					app.latitude = location.getLatitude() + "";
					app.longitude = location.getLongitude() + "";
					Log.e(TAG, "error code = " + location.getLocType());
					MyUtil.toastShow(MainActivity.this,
							"您的位置：" + location.getAddrStr());
					Log.e(TAG, "app.latitude = " + location.getLatitude());
					Log.e(TAG, "app.longitude = " + location.getLongitude());
				} else {
					MyUtil.toastShow(MainActivity.this, "地理位置获取失败");
				}
			}
		});
		
		// Made before the listener is set because it is also the first screen, shown by the
		// replace call below.
		homeFragment = new HomeFragment();
		point = (TextView) findViewById(R.id.point_activity_main);
		navigationBar = (RadioGroup) findViewById(R.id.navigation_bar_main);
		navigationBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The red dot is refreshed only on a tab change, from app.isMsg, which autoLogin
				// sets from the server reply.
				if(app.isMsg == 1){
					point.setVisibility(View.VISIBLE);
				}else{
					point.setVisibility(View.INVISIBLE);
				}
				Log.e(TAG, "isMsg = " + app.isMsg);
				switch (checkedId) {
				case R.id.home:
					// Each tab fragment is created lazily the first time and kept in its field.
					// Later switches reattach the same instance.
					if(homeFragment == null){
						homeFragment = new HomeFragment();
					}
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_main, homeFragment).commit();
					break;
				case R.id.near_my_home:
					if(nearFragment == null){
						nearFragment = new NearFragment();
					}
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_main, nearFragment).commit();
					
					break;
				case R.id.promotions:
					if(promotionsFragment == null){
						promotionsFragment = new PromotionsFragment();
					}
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_main, promotionsFragment).commit();
					break;
				case R.id.my:
					// When not logged in, LoginActivity opens on top, but MyFragment is still
					// placed underneath. On a RESULT_OK return, onActivityResult and the handler
					// replace it with a fresh one.
					if(app.loginState == false){
						MyUtil.toastShow(MainActivity.this, "请先登录");
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						startActivityForResult(intent, Constant.UPDATE_MY);
					}
					if(myFragment == null){
						myFragment = new MyFragment();
					}
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_main, myFragment).commit();
					break;

				}
			}
		});
		// Shows Home at start without going through the listener. The RadioGroup's checked state
		// comes from the layout.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_main, homeFragment).commit();
		
		//启动定位
		new Thread(){
			// The options must be set before start(), so both calls stay in this order on the same
			// thread.
			public void run() {
				Log.e(TAG, "mLocationClient.start()");
				mLocationClient.setLocOption(getOption());
				mLocationClient.start();
			};
		}.start();
	}
	
	/** 地理定位参数配置 */
	private LocationClientOption getOption() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		// 5 * 60 * 1000 = 300000 ms, so a new fix is requested every five minutes.
		option.setScanSpan(5 * 60 * 1000); // 设置发起定位请求的间隔时间为5分钟
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(true); // 返回的定位结果包含手机机头的方向
		return option;
	}

	/**
	 * 切换到附近界面
	 */
	public void changeFragment(){
		((RadioButton)findViewById(R.id.near_my_home)).setChecked(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login from the My tab is handled. The name comes from the result extra
		// "userName", and the password from app.passwrod.
		if (requestCode == Constant.UPDATE_MY && resultCode == RESULT_OK) {
			Log.e(TAG, "arg0 = " + requestCode);
			saveUser(data.getStringExtra("userName"), app.passwrod);
			handler.sendEmptyMessage(Constant.UPDATE_MY);
		}
	}
	
	@Override
	protected void onStop() {
		// Stopped in onStop and restarted in onRestart, not onStart, because the first start
		// happens in init.
		mLocationClient.stop();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mLocationClient.start();
	}
	/**
	 * 自动登录
	 */
	private void autoLogin(){
		Log.e(TAG, "autoLogin");
		// -1 marks the type as unknown until a successful reply sets it. If MD5 encoding throws,
		// MD5pass keeps its earlier value, which starts as "".
		app.userType = -1;
		try {
			MD5pass = MyUtil.MD5Encode(app.passwrod);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Captured before the thread starts because the thread overwrites app.userName with the
		// nickname. saveUser then stores the login name, not the nickname.
		final String userName = app.userName;
		new Thread(){
			@Override
			public void run() {
				String param = "userName=" + userName + "&password=" + MD5pass
						+ "&phoneType=1&longitude="
						+ app.longitude + "&latitude=" + app.latitude + "&phoneCode=";
				String result = MyHttpClient.sPost(Constant.LOGIN_URL, param);
				// An empty reply is treated as no answer, so every app field and loginState stay
				// as they were.
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if(success){
							JSONObject data = jsonObject.getJSONObject("data");
							app.userIcon = data.getString("userIcon");//用户头像
							app.userName = data.getString("userNickname");//用户名
							app.userRealname = data.getString("userRealname");//真实姓名
							app.userType = data.getInt("userType");//用户类型
							app.addr = data.getString("userAddress");//当前地址
							app.userId = data.getString("userId");//用户Id
							app.phone = data.getString("userPhone");//用户电话	
							// optInt yields 0 when isMsg is absent, which hides the red dot.
							app.isMsg = data.optInt("isMsg");//是否有提醒消息
							// Types 1 and 2 carry the extra shop and card fields. If any getInt or
							// getString key is missing, a JSONException skips the rest, so
							// loginState is not set to true.
							if(app.userType == 1 || app.userType == 2){
								app.shopId = data.optString("shopId");//商家的shopId
								app.serviceId =  data.optString("serviceId");//商家的serviceId
								
								app.cardType = data.getInt("cardType");//会员卡类型
								app.companyName = data.getString("companyName");//公司名
								app.cardNum = data.getString("cardNum");//会员卡号码
							}
							app.loginState = true;
							saveUser(userName, app.passwrod);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * 保存用户信息
	 */
	private void saveUser(String name, String pass) {
		Log.e("saveUser", "name = " + name);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("name", name);
		editor.putString("pass", pass);
		// commit writes synchronously, so a loadUser call that follows reads the new values.
		editor.commit();
	}

	/**
	 * 获取用户信息
	 */
	private void loadUser() {
			app.userName = sp.getString("name", "");
			app.passwrod = sp.getString("pass", "");
			Log.e(TAG, "getUser");
			Log.e("getUser", "name = " + app.userName);
			// An empty stored name, the default when nothing was saved, means no auto login is
			// tried.
			if (!app.userName.equals("")) {
				autoLogin();
			}
	}
	
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setTitle("是否退出我家附近?")
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirming ends the whole process, not just this activity; "否" only closes the
				// dialog.
				System.exit(0);
			}
		}).setNegativeButton("否", null).create().show();	
	}
}
