/*
 * Renders a list of shops as rows showing an icon, a name and a distance, and in state 1 lets the
 * user delete a shop through the server. getView binds each row and wires its buttons. A confirmed
 * delete records the row position and calls deleteShop, which posts the request on a worker
 * thread. The worker reports back through the handler, which dismisses the progress dialog and
 * either drops the row or shows the error text. The fields delPosition, info and dialog are shared
 * across these steps, so delPosition must be set before deleteShop runs.
 */
package com.britevio.nearmyhome.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.activity.ShopShowActivity;
import com.britevio.nearmyhome.entity.Shop;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopAdapter extends BaseAdapter {
	private MyApplication app;
	private Activity activity;
	private List<Shop> shopList;
	private String TAG = "ShopAdapter";
	private int type = 1; // sent as the "Type" parameter of the delete request; 4 when state == 2
	private int state;
	private ProgressDialog dialog;
	/**
	 * Overwritten on each bound state 1 row and on each delete; the request itself uses the id
	 * passed to deleteShop.
	 */
	private String deleteId = "";
	/**
	 * Index into shopList that the handler removes on success; the confirm click sets it just
	 * before the request starts.
	 */
	private int delPosition;
	/**
	 * Error text written by the worker thread and shown as a toast by the handler on FAILED.
	 */
	private String info = "";

	public ShopAdapter(Activity activity, List<Shop> shopList, int state) {
		this.app = (MyApplication) activity.getApplication();
		this.activity = activity;
		this.shopList = shopList;
		this.state = state;
		if (state == 2) {
			this.type = 4;
		}
	}

	@Override
	public int getCount() {
		return shopList.size();
	}

	@Override
	public Object getItem(int position) {
		return shopList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is final so the click listeners below can read its current count when
		// clicked, not the position at bind time.
		final ShopsHolder holder;
		if (convertView == null) {
			holder = new ShopsHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_shop_list, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_item_shop_list);
			holder.name = (TextView) convertView.findViewById(R.id.shop_name_item_shop_list);
			holder.distance = (TextView) convertView.findViewById(R.id.distance_item_shop_list);
			holder.delete = (Button) convertView.findViewById(R.id.delete_item_shop_list);
			convertView.setTag(holder);
		} else {
			holder = (ShopsHolder) convertView.getTag();
		}

		ImageLoader.getInstance().displayImage(shopList.get(position).getIcon(), holder.icon,
				new ImageLoadingListener() {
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
		// Recycled rows get a new position on each bind, so listeners read holder.count rather
		// than capturing position.
		holder.count = position;
		holder.name.setText(shopList.get(position).getName());
		// state 1: show the delete button and hide the distance
		if (state == 1) {
			holder.delete.setVisibility(View.VISIBLE);
			holder.distance.setVisibility(View.INVISIBLE);
			deleteId = shopList.get(position).getId();
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(activity).setTitle("是否删除" + holder.name.getText().toString() + "?")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Set before deleteShop so the handler knows which entry to
									// remove once the server confirms.
									delPosition = holder.count;
									deleteShop(shopList.get(holder.count).getId());
								}
							}).setNegativeButton("否", null).create().show();
				}
			});

		}
		// state 2: hide both the delete button and the distance
		if (state == 2) {
			holder.delete.setVisibility(View.INVISIBLE);
			holder.distance.setVisibility(View.INVISIBLE);
		}
		// 距離在小與1000m用米表示，大於1000m用Km表示
		if (shopList.get(position).getDistance() >= 1000.0) {
			holder.distance.setText(MyUtil.formatDouble(1, shopList.get(position).getDistance() / 1000.0) + "km");
		} else {
			// The int cast drops any fraction left by formatDouble, so 850.7 m is shown as whole
			// meters.
			holder.distance.setText((int) MyUtil.formatDouble(2, shopList.get(position).getDistance()) + "m");
		}

		// Attached on every bind, replacing the listener from the row's previous position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ShopShowActivity.class);
				intent.putExtra("shopId", shopList.get(holder.count).getId());
				intent.putExtra("shopIcon", shopList.get(holder.count).getIcon());
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	private void deleteShop(final String delId) {
		// Cancelable, so the user may close it; the handler therefore checks isShowing before
		// dismissing.
		dialog = ProgressDialog.show(activity, null, "正在删除", false, true);
		deleteId = delId;
		new Thread() {

			@Override
			public void run() {
				// Runs off the main thread; type is 1, or 4 when state is 2, and the ids come from
				// the shared application object.
				String param = "userId=" + app.userId + "&shopId=" + app.shopId + "&delId=" + delId + "&Type=" + type;
				String result = MyHttpClient.sPost(Constant.DEL_OLD, param);
				// An empty reply is treated as a connection failure. If parsing throws, no message
				// is sent and the handler is not called.
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "=deleteService= " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.DELETE_SUCCESS);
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

	/**
	 * Caches a row's views so recycled rows skip findViewById; count is the list position bound
	 * last.
	 */
	class ShopsHolder {
		ImageView icon;
		TextView name;
		TextView distance;
		Button delete;
		int count;
	}

	/**
	 * Created with the no-argument constructor while the adapter is built, so messages run on that
	 * thread's looper, which can safely touch the views and the list.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 删除成功
				case Constant.DELETE_SUCCESS:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Relies on delPosition still indexing the same entry, so the list must not
					// change between the click and this reply.
					shopList.remove(delPosition);
					notifyDataSetChanged();
					MyUtil.toastShow(activity, "删除成功");
					break;
				// 删除失败
				case Constant.FAILED:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					MyUtil.toastShow(activity, info);
					break;
			}
		}
	};
}
