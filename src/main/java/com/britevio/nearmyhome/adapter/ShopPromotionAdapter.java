/*
 * Lists promotional goods as rows with an icon and a name, and the type passed in sets their
 * behaviour. Type 1 shows a delete button. Type -1 makes a row tap open the shop page, and any
 * other type opens the goods detail page. A confirmed delete stores the row position in
 * delPosition and calls deleteEvent. deleteEvent posts the request on a worker thread and reports
 * back through the handler, which removes the row or toasts the error text left in info.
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
import com.britevio.nearmyhome.activity.PromotionsGoodsDetails;
import com.britevio.nearmyhome.activity.ShopShowActivity;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopPromotionAdapter extends BaseAdapter {
	private MyApplication app;
	private Activity activity;
	private String TAG = "ShopPromotionAdapter";
	/**
	 * The initial empty list is replaced by the constructor argument, so the adapter reads and
	 * edits the caller's list directly.
	 */
	private List<Goods> promotionList = new ArrayList<Goods>();
	/**
	 * Sets row behaviour: 1 shows delete buttons, and -1 sends row taps to the shop page.
	 */
	private int type;
	private ProgressDialog dialog;
	private String deleteId = "";
	/**
	 * Index the handler removes from promotionList after a successful delete; the confirm click
	 * sets it.
	 */
	private int delPosition;
	private String info = "";

	public ShopPromotionAdapter(Activity activity, List<Goods> promotionList, int type) {
		this.app = (MyApplication) activity.getApplication();
		this.activity = activity;
		this.promotionList = promotionList;
		this.type = type;

	}

	@Override
	public int getCount() {
		return promotionList.size();
	}

	@Override
	public Object getItem(int position) {
		return promotionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click listeners can read holder.position as it stands when clicked.
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_promotion, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_item_promotion);
			holder.name = (TextView) convertView.findViewById(R.id.goods_name_item_promotion);
			holder.delete = (Button) convertView.findViewById(R.id.delete_item_promotion);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Updated on every bind because recycled views carry a holder left from an earlier
		// position.
		holder.position = position;
		holder.name.setText(promotionList.get(position).getGoodsName());
		// Caches the goods price on the holder alongside the views for the bound row.
		holder.promotionsPriceCount = promotionList.get(position).getGoodsPrice();
		ImageLoader.getInstance().displayImage(promotionList.get(position).getGoodsIcon(), holder.icon,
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
		// type 1: show the delete button
		if (type == 1) {
			holder.delete.setVisibility(View.VISIBLE);
			deleteId = promotionList.get(position).getGoodsId();
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(activity).setTitle("是否删除" + holder.name.getText().toString() + "?")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Recorded before the request so the handler removes the right
									// entry once the server replies.
									delPosition = holder.position;
									deleteEvent(promotionList.get(holder.position).getGoodsId());
								}
							}).setNegativeButton("否", null).create().show();
				}
			});

		}
		// Reattached on each bind, so a tap uses the holder's current position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				// type -1: open the shop page
				if (type == -1) {
					intent = new Intent(activity, ShopShowActivity.class);
					intent.putExtra("shopId", promotionList.get(holder.position).getShopId());
					intent.putExtra("shopIcon", promotionList.get(holder.position).getGoodsIcon());
				} else {
					// 进行商品详情页面
					intent = new Intent(activity, PromotionsGoodsDetails.class);
					intent.putExtra("shopId", promotionList.get(holder.position).getShopId());
					intent.putExtra("id", promotionList.get(holder.position).getGoodsId());
					intent.putExtra("icon", promotionList.get(holder.position).getGoodsIcon());
					// The name comes from the bound TextView, which getView filled from the same
					// list entry.
					intent.putExtra("name", holder.name.getText().toString());
				}
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	private void deleteEvent(final String delId) {
		// Cancelable by the user, which is why the handler checks isShowing before dismissing.
		dialog = ProgressDialog.show(activity, null, "正在删除", false, true);
		deleteId = delId;
		new Thread() {

			@Override
			public void run() {
				// 删除促销信息的type均为2
				String param = "userId=" + app.userId + "&shopId=" + app.shopId + "&delId=" + delId + "&Type=2";
				// Blocking network call, hence the worker thread; an empty string is treated as a
				// connection failure.
				String result = MyHttpClient.sPost(Constant.DEL_OLD, param);
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "=deleteEvent= " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.DELETE_SUCCESS);
						} else {
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e) {
						// A parse error only prints the stack trace; no message is sent, so no
						// toast appears and the dialog stays open.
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
	 * Row view cache stored in the view's tag; position and promotionsPriceCount are rewritten on
	 * each bind.
	 */
	class Holder {
		ImageView icon;
		TextView name;
		int position;
		Button delete;
		double promotionsPriceCount;
	}

	/**
	 * Bound to the looper of the thread that builds the adapter, so list changes and toasts happen
	 * there rather than on the worker.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Constant.FAILED:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					MyUtil.toastShow(activity, info);
					break;
				case Constant.DELETE_SUCCESS:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Removing by delPosition assumes the list kept its order since the confirm
					// click; notifyDataSetChanged then redraws the rows.
					promotionList.remove(delPosition);
					notifyDataSetChanged();
					MyUtil.toastShow(activity, "删除成功");
					break;
			}
		}
	};
}
