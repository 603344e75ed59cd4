/*
 * Shows Services as rows with name, price, reservation and delete buttons, and sends the server
 * requests behind those buttons. A tap is confirmed through an AlertDialog; then reservation or
 * deleteService shows a progress dialog and posts on a new thread. That thread reports back
 * through handler, which dismisses the dialog, shows a toast and, after a delete, drops the row.
 * The fields info, serId and delPositon carry values between the UI thread and those workers.
 */
package com.britevio.nearmyhome.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.activity.ServiceDetailsActivity;
import com.britevio.nearmyhome.entity.Services;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesAdapter extends BaseAdapter {

	private String TAG="ServicesAdapter";
	private MyApplication app;
	private List<Services> servicesList=new ArrayList<Services>();
	private int state;
	private Activity activity;
	private ProgressDialog dialog;
	private String info="";
	private String serId="";
	private int delPositon;
	private int type=3;
	private String deleteId="";
	
	/**
	 * Built without a Looper argument, so it handles messages on the looper of the thread that
	 * constructs the adapter, which lets worker threads hand results back for UI updates.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each case dismisses the progress dialog only if it is still showing, since both
			// dialogs are created cancelable and the user may already have closed them.
			case Constant.SUCCESSFUL:
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(activity, "预约成功");
				break;
			case Constant.FAILED:
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();				
				MyUtil.toastShow(activity, info);
				break;
			// delPositon was set when the delete was confirmed, so the removed entry is the row
			// the user chose; notifyDataSetChanged then redraws the list.
			case Constant.DELETE_SUCCESS:
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();	
				servicesList.remove(delPositon);
				notifyDataSetChanged();
				MyUtil.toastShow(activity, "删除成功");
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * state keeps the caller's type: 1 turns on deletion for every row, and 2 switches the Type
	 * sent with deletes from 3 to 4.
	 */
	public ServicesAdapter(Activity act,List<Services> services,int type) {
		app=(MyApplication) act.getApplication();
		activity=act;
		servicesList=services;
		state=type;
		if(state==2)
			this.type=4;
	}
	
	@Override
	public int getCount() {
		return servicesList.size();
	}

	@Override
	public Object getItem(int position) {
		return servicesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ServicesHolder holder;
		if(convertView==null){
			holder=new ServicesHolder();
			convertView=LayoutInflater.from(activity).inflate(R.layout.item_service, null);
			holder.name=(TextView) convertView.findViewById(R.id.service_description_service);
			holder.price=(TextView) convertView.findViewById(R.id.service_price_service);
			holder.reservation=(Button) convertView.findViewById(R.id.service_reservation_service);
			holder.delete=(Button) convertView.findViewById(R.id.delete_item_service);
			convertView.setTag(holder);
		}else
			holder=(ServicesHolder) convertView.getTag();
		
		holder.count=position;
		holder.name.setText(servicesList.get(position).getServicesName());
		// A service whose shop id equals the app's serviceId gets no reservation button; a null
		// shop id counts as different, so the button shows.
		if(servicesList.get(position).getShopId()!=null&&servicesList.get(position).getShopId().equals(app.serviceId))
			holder.reservation.setVisibility(View.INVISIBLE);
		else
			holder.reservation.setVisibility(View.VISIBLE);
		holder.price.setText("¥"+servicesList.get(position).getServicesPrice());
		
		holder.reservation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps while logged out are ignored without any message.
				if(!app.loginState)
					return;
				if(servicesList.get(holder.count).getShopId()!=null&&servicesList.get(holder.count).getShopId().equals(app.serviceId)){
					holder.reservation.setVisibility(View.INVISIBLE);
					return;
				}
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle("确定预约"+servicesList.get(holder.count).getServicesName())
						.setPositiveButton("是", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								reservation(servicesList.get(holder.count).getServiceId());
							}
						})
						.setNegativeButton("否", null).create();
				dialog.show();
			}
		});
		
		// For state 1 the delete button replaces the reservation button, overriding the visibility
		// chosen above.
		if(state==1){
			holder.delete.setVisibility(View.VISIBLE);
			holder.reservation.setVisibility(View.INVISIBLE);
			deleteId=servicesList.get(position).getServiceId();
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog dialog = new AlertDialog.Builder(activity)
							.setTitle("是否删除"+holder.name.getText().toString()+"?")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
									// Position and id are read from holder.count at confirm time,
									// so they match the row currently shown even after it was
									// recycled.
									delPositon=holder.count;
									deleteId=servicesList.get(holder.count).getServiceId();
									deleteService(deleteId);
								}
							})
							.setNegativeButton("否", null).create();
					dialog.show();
				}
			});
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(activity,ServiceDetailsActivity.class);
				intent.putExtra("state", state);
				intent.putExtra("serviceId", servicesList.get(holder.count).getServiceId());
				intent.putExtra("serviceIcon", servicesList.get(holder.count).getServicesIcon());
				intent.putExtra("serviceName", holder.name.getText().toString());
				intent.putExtra("serviceContent", servicesList.get(holder.count).getServicesContent());
				intent.putExtra("servicePrice", holder.price.getText().toString());
				activity.startActivityForResult(intent, 1);
			}
		});
		return convertView;
	}

	/**
	 * Stores the id in serId for the worker thread, then posts serviceId and userId to
	 * ADD_SER_ORDER. An empty response counts as failure to reach the server. A JSON reply routes
	 * either success, or its info message, to the handler.
	 */
	private void reservation(String id) {
		serId=id;
		dialog=ProgressDialog.show(activity, null, "正在提交", false, true);
		new Thread(){
			public void run() {
				String param="serviceId="+serId+"&userId="+app.userId;
				String result=MyHttpClient.sPost(Constant.ADD_SER_ORDER, param);
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "=ServicesAdapter= "+jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.SUCCESSFUL);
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
			};
		}.start();
	}
	
	/**
	 * Posts the user id, shop id, service id and the adapter's type (3, or 4 when built with 2) to
	 * DEL_OLD. An empty reply and unparseable JSON both report a connection failure through info
	 * and FAILED.
	 */
	private void deleteService(String delId){
		dialog=ProgressDialog.show(activity, null, "正在删除", false, true);
		new Thread(){
			public void run() {
				String param="userId="+app.userId+"&shopId="+app.shopId+"&delId="+delId+"&Type="+type;
				String result=MyHttpClient.sPost(Constant.DEL_OLD, param);
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "=deleteService= "+jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.DELETE_SUCCESS);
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
