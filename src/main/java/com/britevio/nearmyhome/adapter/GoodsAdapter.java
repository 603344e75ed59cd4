/*
 * Binds a list of Goods to item_goods rows, reusing rows through a Holder stored as the view tag.
 * The type field picks the row mode: 1 shows a delete button and opens the edit screen on a row
 * tap, 2 shows a checkbox that adds or removes the goods in the app's shopPromptionMap, and any
 * other value keeps the add-to-cart button. Adding to the cart keeps a running total per shop in
 * sameShopMap and stores the goods in cartMap. A delete is confirmed in a dialog, sent to the
 * server on a worker thread, and on success handler removes the row at delPosition and refreshes
 * the list.
 */
package com.britevio.nearmyhome.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.activity.GoodsBigImageActivity;
import com.britevio.nearmyhome.activity.GoodsEditActivity;
import com.britevio.nearmyhome.activity.LoginActivity;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsAdapter extends BaseAdapter {

	private Activity activity;
	private ProgressDialog dialog;
	private MyApplication app;
	private String TAG = "GoodsAdapter";
	/**
	 * The constructor stores the caller's list reference, so removals made by handler also change
	 * the caller's list.
	 */
	private List<Goods> goodsList = new ArrayList<Goods>();
	private String info = "";
	/**
	 * deleteId and delPosition carry one pending delete from the confirm dialog through the worker
	 * thread to handler; a second delete started before the first returns overwrites them.
	 */
	private String deleteId = "";
	private int delPosition;
	/**
	 * 1 selects the delete/edit mode, 2 the checkbox mode; any other value leaves the add-to-cart
	 * button visible.
	 */
	private int type; 
	
	public GoodsAdapter(Activity activity, List<Goods> goodsList ,int type) {
		app =  (MyApplication)activity.getApplication();
		this.activity = activity;
		this.goodsList = goodsList;
		this.type = type;
	}
	
	@Override
	public int getCount() {
		
		return goodsList.size();
	}
	
	@Override
	public Object getItem(int position) {
		
		return goodsList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		// Child views are looked up once when a row is inflated; recycled rows get them back from
		// the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_goods, null);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon_item_goods);
			holder.info = (TextView)convertView.findViewById(R.id.info_item_goods);
			holder.sold = (TextView)convertView.findViewById(R.id.sold_item_goods);
			holder.oldPrice = (TextView)convertView.findViewById(R.id.oldprice_item_goods);	
			holder.price = (TextView)convertView.findViewById(R.id.price_item_goods);	
			holder.addCart = (Button)convertView.findViewById(R.id.add_cart_item_goods);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox_item_goods);
			holder.delete = (Button)convertView.findViewById(R.id.delete_item_goods);
			holder.saleBiger = (TextView)convertView.findViewById(R.id.sale_biger);
			convertView.setTag(holder);
		}else {
			holder = (Holder)convertView.getTag();
		}
		// count is rewritten on every bind, so listeners on a recycled row read the goods now at
		// that position rather than the one first bound there.
		holder.id = goodsList.get(position).getGoodsId();
		holder.count = position;
		holder.info.setText(goodsList.get(position).getGoodsName());
		holder.sold.setText("已售："+goodsList.get(position).getSold());
		holder.oldPrice.setText("原价："+goodsList.get(position).getOldPrice()+"元");
		// A price of 0 means no promotion: the promotion price and badge are hidden and the old
		// price is drawn plainly; otherwise the old price gets a strike-through.
		if (goodsList.get(position).getGoodsPrice() == 0) {
			holder.price.setVisibility(View.INVISIBLE);
			// Setting only the anti-alias flag clears any strike-through left on a recycled row.
			holder.oldPrice.setPaintFlags(Paint.ANTI_ALIAS_FLAG); 
			holder.saleBiger.setVisibility(View.INVISIBLE);
		}else {
			Log.e(TAG, "price = " + goodsList.get(position).getGoodsPrice());
			Log.e(TAG, "position = " + position);
			holder.price.setVisibility(View.VISIBLE);
			holder.price.setText("促销价："+goodsList.get(position).getGoodsPrice()+"元");
			holder.oldPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
			holder.saleBiger.setVisibility(View.VISIBLE);
		}
		
		// With an empty icon URL no load is started and the image view is not updated.
		if (!goodsList.get(position).getGoodsIcon().equals("")) {
			ImageLoader.getInstance().displayImage(goodsList.get(position).getGoodsIcon(), holder.icon, new ImageLoadingListener() {
				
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
		}
		
		// Reset to visible first because a recycled row may have hidden the button; it is then
		// hidden when the goods' shopId or the goods id equals app.shopId.
		holder.addCart.setVisibility(View.VISIBLE);
		if (goodsList.get(position).getShopId() != null) {
			if (goodsList.get(position).getShopId().equals(app.shopId)){
				holder.addCart.setVisibility(View.INVISIBLE);
			}
		}
		if (holder.id.equals(app.shopId)) {
			holder.addCart.setVisibility(View.INVISIBLE);
		}
		if (type == 1) {
			holder.delete.setVisibility(View.VISIBLE);
			holder.addCart.setVisibility(View.INVISIBLE);
			holder.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(activity)
					.setTitle("是否删除"+holder.info.getText().toString()+"?")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// delPosition is taken from count when the user confirms, which is the
							// row's position at that moment.
							delPosition = holder.count;
							deleteGoods(holder.id);
						}
					})
					.setNegativeButton("否", null)
					.create().show();	

				}
			});
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, GoodsEditActivity.class);
					intent.putExtra("id", goodsList.get(holder.count).getGoodsId());
					intent.putExtra("icon", goodsList.get(holder.count).getGoodsIcon());
					intent.putExtra("name", goodsList.get(holder.count).getGoodsName());
					intent.putExtra("type", goodsList.get(holder.count).getStandard());
					intent.putExtra("oldPrice", goodsList.get(holder.count).getOldPrice());
					activity.startActivityForResult(intent, 1);
					
				}
			});
		}
		if (type == 2) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.addCart.setVisibility(View.INVISIBLE);
			holder.delete.setVisibility(View.INVISIBLE);
		}
		
		// The price used is the promotion price, or the old price when that is 0. It is added to
		// the shop's total in sameShopMap, and state is set to 0 once the total reaches the goods'
		// free-freight amount. Example: total 30, price 25 gives 55; with a free-freight amount of
		// 50, state becomes 0. cartMap is keyed by goods id, so adding the same goods twice keeps
		// one entry while the shop total still grows.
		holder.addCart.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (app.loginState) {
					if (app.shopId.equals(goodsList.get(holder.count).getShopId())) {
						holder.addCart.setVisibility(View.INVISIBLE);
					}else {
						MyUtil.toastShow(activity, goodsList.get(holder.count).getGoodsName()+"已添加至购物车");
						
						double price;
						if (goodsList.get(holder.count).getGoodsPrice() != 0) {
							price = goodsList.get(holder.count).getGoodsPrice();
						}else {
							price = goodsList.get(holder.count).getOldPrice();
						}
						
						if (app.sameShopMap.containsKey(goodsList.get(holder.count).getShopId())) {
							price += app.sameShopMap.get(goodsList.get(holder.count).getShopId());
							app.sameShopMap.put(goodsList.get(holder.count).getShopId(), price);
							if (price >= goodsList.get(holder.count).getFreightFree()) {
								goodsList.get(holder.count).setState(0);
							}
							app.cartMap.put(holder.id, goodsList.get(holder.count));
						}else {
							app.sameShopMap.put(goodsList.get(holder.count).getShopId(), price);
							if (price >= goodsList.get(holder.count).getFreightFree()) {
								goodsList.get(holder.count).setState(0);
							}
							app.cartMap.put(holder.id, goodsList.get(holder.count));
						}
						
					}
				}else {
					Intent intent = new Intent(activity, LoginActivity.class);
					activity.startActivity(intent);
				}				
			}
		});
		
		holder.icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GoodsBigImageActivity.class);
				intent.putExtra("icon", goodsList.get(holder.count).getGoodsIcon());
				activity.startActivity(intent);
			}
		});
		
		// The listener is attached before setChecked below, so the call fires it for the current
		// goods and only puts a key that is already present or removes one that is absent, leaving
		// the map unchanged.
		holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					app.shopPromptionMap.put(goodsList.get(holder.count).getGoodsId(), goodsList.get(holder.count));
				}else {
					app.shopPromptionMap.remove(goodsList.get(holder.count).getGoodsId());
				}
			}
		});
		
		if (app.shopPromptionMap.containsKey(goodsList.get(holder.count).getGoodsId())) {
			holder.checkBox.setChecked(true);
		}else {
			holder.checkBox.setChecked(false);
		}
		return convertView;
	}
	
	
	private void deleteGoods(String delId) {
		dialog = ProgressDialog.show(activity, null, "正在删除", false, true);
		deleteId = delId;
		new Thread(){
			public void run() {		
		        // The delete request always sends Type=1 together with the user's id and shop id.
		        String param = "userId="+app.userId+"&shopId="+app.shopId+"&delId="+deleteId+"&Type="+1;
		        String result = MyHttpClient.sPost(Constant.DEL_OLD, param);
		        // An empty response is reported as a connection failure; a JSONException only
		        // prints the stack trace and sends no message.
		        if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "=deleteService= " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							handler.sendEmptyMessage(Constant.DELETE_SUCCESS);
						}else {
							info  = jsonObject.getString("info");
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
	 * The Handler binds to the thread that builds the adapter, so removal and notifyDataSetChanged
	 * run there and not on the worker thread.
	 */
	private Handler handler = new Handler(){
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
				// The goods are removed by position before notifyDataSetChanged so the list
				// redraws without that row.
				goodsList.remove(delPosition);
				notifyDataSetChanged();
				MyUtil.toastShow(activity, "删除成功");
				break;
			default:
				break;
			}
		};
	} ;
	
	/**
	 * id and count point back into goodsList, for listeners that run after the row was bound.
	 */
	class Holder{
		ImageView icon;
		TextView info,sold,oldPrice,price,saleBiger;
		Button addCart,delete;
		CheckBox checkBox;
		String id;
		int count;
		
	}
}
