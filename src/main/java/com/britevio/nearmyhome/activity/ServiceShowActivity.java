/*
 * Shows one shop's page: a header with its address, name and icon, a paged list of its services
 * fetched from the server, and buttons to call the shop, add it to favourites or, for type 2, open
 * its settings. Each network call runs on its own background Thread, writes shared fields such as
 * addr, name, phone, info and serachDate, and then posts a message to the handler, which updates
 * the views on the main thread. Paging sends serachDate back as a cursor, empty on the first load
 * and then the previous page's lastTime, while loadState blocks a second scroll-triggered load.
 * Returning with RESULT_OK clears the list and reloads from the first page.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.ServicesAdapter;
import com.britevio.nearmyhome.entity.Services;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceShowActivity extends MyActivity{

	private ImageView serviceIcon;
	private TextView serviceAddr, serviceName;
	private Button settings, addFavorites, call, back;
	private ListView serviceList;

	private ServicesAdapter adapter;
	private Intent intent;

	/**
	 * Holds every page received so far; the adapter is built over this same list, so later pages
	 * show up after notifyDataSetChanged.
	 */
	private List<Services> servicesList = new ArrayList<Services>();

	/**
	 * type defaults to 1 when the intent has no extra, and 2 enables the settings button; type2
	 * defaults to 0 and is only handed to ServicesAdapter.
	 */
	private int type, type2;
	/**
	 * True while a scroll-triggered page load is in flight; the handler resets it on both success
	 * and failure.
	 */
	private boolean loadState;

	/**
	 * serachDate is the paging cursor sent to SHOP_PAGE; an empty string asks for the first page.
	 */
	private String phone, info, serviceId, addr, name, iconUrl, serachDate;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_show);
		// These start as empty strings so equals checks and string concatenation made before the
		// first response see "" rather than null.
		phone = "";
		info = "";
		serviceId = "";
		addr = "";
		name = "";
		iconUrl = "";
		serachDate = "";
		loadState = false;
		init();
		getData();
		// The first getData response dismisses this dialog in the handler.
		dialog = ProgressDialog.show(this, null, null, false, true);
	}

	private void init() {
		TAG = "ServiceShowActivity";
		type = getIntent().getIntExtra("type", 1);
		type2 = getIntent().getIntExtra("type2", 0);
		serviceId = getIntent().getStringExtra("serviceId");
		iconUrl = getIntent().getStringExtra("serviceIcon");
		serviceIcon = (ImageView)findViewById(R.id.icon_service_show);
		serviceAddr = (TextView)findViewById(R.id.addr_service_show);
		serviceList = (ListView)findViewById(R.id.list_service_show);
		serviceName = (TextView)findViewById(R.id.name_service_show);
		settings = (Button)findViewById(R.id.settings_service_show);
		addFavorites = (Button)findViewById(R.id.add_favorites_service_show);
		call = (Button)findViewById(R.id.phone_service_show);
		back = (Button)findViewById(R.id.back_activity_service_show);
		
		// Hides favourites when the shop shown here has the same ID as app.serviceId.
		if(serviceId.equals(app.serviceId))
		{
			addFavorites.setVisibility(View.INVISIBLE);
		}
		
		// Type 2 swaps favourites for the settings button, so both are never visible together
		// through this branch.
		if(type == 2)
		{
			settings.setVisibility(View.VISIBLE);
			addFavorites.setVisibility(View.INVISIBLE);
			settings.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					intent = new Intent(ServiceShowActivity.this,ServiceSettingsActivity.class);
					startActivity(intent);
				}});
		}
		// The icon is loaded only for a non-empty URL; the listener callbacks are empty, so
		// showing the image is the only effect.
		if(!iconUrl.equals(""))
		{
			ImageLoader.getInstance().displayImage(iconUrl, serviceIcon, new ImageLoadingListener(){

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
					
				}});
		}
		serviceList.setOnScrollListener(new OnScrollListener(){

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page once scrolling stops at the last item
				switch(scrollState)
				{
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Loads more only when the list settles with its last row visible, e.g. 20
					// rows with last visible position 19, and no load is already pending.
					if(view.getLastVisiblePosition() == (view.getCount() - 1) && loadState == false)
					{
						loadState = true;
						getData();
					}
					break;
				}

			}});
		addFavorites.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// An empty userId is taken as not logged in, so the login screen opens instead of
				// the request.
				if(app.userId.equals(""))
				{
					startActivity(new Intent(ServiceShowActivity.this, LoginActivity.class));
				}
				else
				{
					addService();
				}
			}});
		call.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Starts the call first, then reports the dialled number to the server in the
				// background.
				MyUtil.Call(ServiceShowActivity.this, phone);
				recordPhone();
			}});
		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}});
		}

	private void getData() {
		new Thread(){

			@Override
			public void run() {
				// Sends the shop ID, type 2, empty search text and the current cursor; on the
				// first call serachDate is "" and the server returns the first page.
				String param = "&proShopId=" + serviceId + "&type=2&serachText=&serachDate=" + serachDate;
				String result = MyHttpClient.sPost(Constant.SHOP_PAGE, param);
				// An empty response is handled as a connection failure, with the same message as a
				// JSON parse error.
				if(!result.equals(""))
				{
					List<Services> page = new ArrayList<Services>();
					try{
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "getData() = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if(success)
						{
							JSONObject data = jsonObject.getJSONObject("data");
							JSONArray serviceInfo = data.getJSONArray("serviceInfo");
							// Header fields and the cursor change only when the page has items; an
							// empty page still reports SUCCESSFUL with an empty list and leaves
							// serachDate as it was.
							if(serviceInfo.length() != 0)
							{
								addr = data.getString("shopAddress");
								name = data.getString("shopName");
								app.isMsg = data.getInt("isMsg");
								phone = data.getString("shopPhone");
								for(int i = 0; i < serviceInfo.length(); i++)
								{
									Services services = new Services();
									services.setShopId(serviceId);
									services.setServiceId(serviceInfo.getJSONObject(i).getString("serId"));
									services.setServicesIcon(serviceInfo.getJSONObject(i).optString("proImg"));
									services.setServicesName(serviceInfo.getJSONObject(i).getString("serTitle"));
									services.setServicesContent(serviceInfo.getJSONObject(i).getString("serContent"));
									services.setServicesPrice(Double.parseDouble(serviceInfo.getJSONObject(i).getString("serPrice")));
									page.add(services);
								}
								// lastTime becomes the cursor for the next scroll-triggered
								// request.
								serachDate = data.getString("lastTime");
							}
							// The parsed page travels as msg.obj so servicesList is only changed
							// on the main thread.
							handler.obtainMessage(Constant.SUCCESSFUL, page).sendToTarget();
						}
						else
						{
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					}catch(JSONException e ){
						e.printStackTrace();
						info = "连接服务器失败";
						handler.sendEmptyMessage(Constant.FAILED);
					}
				}
				else
				{
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}}.start();		
		}
	/**
	 * Created as a field initialiser on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case Constant.SUCCESSFUL:
				// Clearing loadState here lets the next scroll to the bottom request another page.
				loadState = false;
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();
				serviceAddr.setText("地址：" + addr);
				serviceName.setText(name);
				servicesList.addAll((List<Services>) msg.obj);
				// The first successful page creates the adapter over servicesList; later pages
				// only notify it because the list is shared.
				if(adapter == null)
				{
					adapter = new ServicesAdapter(ServiceShowActivity.this, servicesList, type2);
					serviceList.setAdapter(adapter);
				}
				else
				{
					adapter.notifyDataSetChanged();
				}
				break;
			case Constant.FAILED:
				loadState = false;
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(ServiceShowActivity.this, info);
				break;
			// Closes the "adding" dialog opened by addService and confirms the favourite.
			case Constant.COLLECT_SUCCESS:
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(ServiceShowActivity.this, "收藏成功");
				break;
			}
		}};

	//添加收藏

	private void addService() {
		// The dialog is dismissed by the handler on COLLECT_SUCCESS or FAILED.
		dialog = ProgressDialog.show(this, null, "正在添加", false, true);
		new Thread(){

			@Override
			public void run() {
				// Sends the logged-in user's ID and the shop ID as the item to collect.
				String param = "&userId=" + app.userId + "&addCollectId=" + serviceId;
				String result = MyHttpClient.sPost(Constant.ADD_COLLECTION, param);
				if(!result.equals(""))
				{
					try{
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "addService() = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if(success)
						{
							handler.sendEmptyMessage(Constant.COLLECT_SUCCESS);
						}
						else
						{
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					}catch(JSONException e ){e.printStackTrace();}
				}
				else
				{
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}}.start();		
	}

	/**
	 * Reports a call to the server; a success or a server-side refusal is only logged, and only an
	 * empty response reaches the handler as a FAILED toast.
	 */
	private void recordPhone() {
		new Thread(){

			@Override
			public void run() {
				// phone comes from the last page response that had items, so it is "" until such a
				// page has loaded.
				String param = "&userId=" + app.userId + "&shopId=" + serviceId + "&type=2&phoneNum=" + phone;
				String result = MyHttpClient.sPost(Constant.SAVE_PHONE_RECORD, param);
				if(!result.equals(""))
				{
					try{
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "recordPhone() = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if(success)
						{
							Log.e(TAG, "recordPhone successful");
						}
						else
						{
							info = jsonObject.getString("info");
							Log.e(TAG, "recordPhone failed");
						}
					}catch(JSONException e ){e.printStackTrace();}
				}
				else
				{
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}}.start();		
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child activity returning RESULT_OK triggers a full reload, whatever requestCode it
		// used.
		if(resultCode == RESULT_OK)
		{
			// The list is cleared and the cursor reset before fetching, so the refetched first
			// page replaces the old rows instead of being appended after them.
			servicesList.clear();
			adapter.notifyDataSetChanged();
			serachDate = "";
			getData();
		}
	}
	
}
