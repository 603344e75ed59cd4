/*
 * Builds a shop promotion out of the goods already held in app.shopPromptionMap, lets the user
 * change each item's quantity, and posts the event to the server. getPromotion is the single place
 * that rebuilds the state: it clears and refills eventList, the comma-joined id and quantity
 * strings and the original-price total from the map, then sets a fresh adapter. It runs once in
 * onCreate and again after every plus or minus tap. Publishing reads that state on a worker thread
 * and reports back through handler, which on success returns RESULT_OK to the caller and closes
 * the screen.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddShopEventActivity extends MyActivity{

	private TextView totalPrice;
	private EditText promotionPrice;
	private Button addEvent;
	private Button back;
	private EditText eventName;
	/**
	 * Rows shown in the list, in the map's iteration order; it is rebuilt by every getPromotion
	 * call.
	 */
	private List<Goods> eventList = new ArrayList<Goods>();
	private ProgressDialog dialog;
	private String info = "";
	/**
	 * goodsIds and goodsNums are filled in the same loop, so the nth id pairs with the nth
	 * quantity, for example "12,15" with "2,1".
	 */
	private String goodsIds = "";
	private String goodsNums = "";
	/**
	 * Sum of old price times quantity over all promoted goods; inputCheck uses it as the upper
	 * limit for the event price.
	 */
	private double totalMoneyValue;
	private ListView goodsList;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if( dialog != null && dialog.isShowing() ){
					dialog.dismiss();
				}
				MyUtil.toastShow(AddShopEventActivity.this, "添加成功");
				// Tells the calling screen that an event was added before this screen closes.
				setResult(RESULT_OK);
				finish();
				break;
			case Constant.FAILED:
				if( dialog != null && dialog.isShowing() ){
					dialog.dismiss();
				}
				MyUtil.toastShow(AddShopEventActivity.this, info);
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_shop_events);
		init();
		getPromotion();
	}

	private void init() {
		TAG = "AddShopEventActivity";
		eventName = (EditText) findViewById( R.id.event_name_activity_add_shop_events );
		goodsList = (ListView) findViewById( R.id.list_shop_events );
		totalPrice = (TextView) findViewById(R.id.total_price_shop_events);
		promotionPrice = (EditText) findViewById( R.id.event_price_shop_event );
		addEvent = (Button) findViewById( R.id.add_events_shop_events );
		back = (Button) findViewById(R.id.back_activity_add_shop_events);
		
		addEvent.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if( inputCheck() ){
					addEvent();
				}
			}
		});
		
		back.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * The event price must be strictly below the original total. With a total of 30.0, an entry of
	 * 30 is refused and 29.9 is accepted.
	 */
	private boolean inputCheck() {
		boolean flag = false;
		if( eventName.getText().toString().equals("") ){
			MyUtil.toastShow(this, "请输入活动名" );
		}else if( promotionPrice.getText().toString().equals("") ){
			MyUtil.toastShow(this, "请设置活动价");
		}else if( ( !promotionPrice.getText().toString().equals("") ) && 
				Double.parseDouble(promotionPrice.getText().toString()) >= totalMoneyValue ){
			MyUtil.toastShow(this, "活动价必须小于原价" );
		}else{
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 从活动界面获取活动商品
	 */
	public void getPromotion(){
		// Every accumulator is reset first, so repeated calls after quantity changes start from
		// zero instead of adding up.
		totalMoneyValue = 0;
		eventList.clear();
		goodsIds = "";
		goodsNums = "";
		for( Map.Entry<String, Goods> item : app.shopPromptionMap.entrySet() ){
			item.getValue().setState(0);
			// For two goods priced 10.0 with quantity 2 and 5.5 with quantity 1, the total becomes
			// 20.0 plus 5.5, which is 25.5.
			totalMoneyValue += item.getValue().getOldPrice() * item.getValue().getGoodsQty();
			Log.e(TAG, "totalMoneyValue = "+totalMoneyValue );
		}
		for( Map.Entry<String, Goods> item : app.shopPromptionMap.entrySet() ){
			// The comma is added only after the first entry, so the strings never start with a
			// comma.
			if( goodsIds.equals("") ){
				goodsIds += item.getValue().getGoodsId();
			}else{
				goodsIds += "," + item.getValue().getGoodsId();
			}
			if( goodsNums.equals("") ){
				goodsNums += item.getValue().getGoodsQty();
			}else{
				goodsNums += "," + item.getValue().getGoodsQty();
			}
			eventList.add(item.getValue());
		}
		Log.e(TAG, "eventList ="+eventList.size() );
		// A new adapter is set on every rebuild so the list redraws from the refilled eventList.
		goodsList.setAdapter( new AddShopAdapter() );
		// The total is passed through MyUtil.formatDouble with 2 before it is displayed and
		// compared in inputCheck.
		totalMoneyValue = MyUtil.formatDouble(2, totalMoneyValue);
		totalPrice.setText(""+totalMoneyValue );
		Log.e(TAG, "goodsIds = "+goodsIds );
		Log.e(TAG, "goodsNums = "+goodsNums );
	}
	
	/**
	 * 添加活动
	 */
	private void addEvent(){
		dialog = ProgressDialog.show(AddShopEventActivity.this, null, "正在添加",false,true);
        new Thread(){
        	public void run() {
        		// Only actionName is passed through encodeParam. The price is parsed and then
        		// turned back into text, so an entry of "12" is sent as "12.0".
        		String param = "userId=" + app.userId  
        				+ "&shopId=" +app.shopId
        				+ "&goodsId=" + goodsIds
        				+ "&goodsNum=" + goodsNums
        				+ "&actionPrice=" + Double.parseDouble(promotionPrice.getText().toString())
        				+ "&actionName=" + MyUtil.encodeParam(eventName.getText().toString());
        		String result = MyHttpClient.sPost(Constant.ADD_ACTIVITY, param);
        		// An empty response is treated as a failed connection. Any other response must be
        		// JSON with a "success" flag.
        		if( !result.equals("") ){
	        		try {
	        			JSONObject jsonObject = new JSONObject(result);
	        			Log.e( TAG, "addEvent = " + jsonObject.toString() );
	        			boolean success_flag = jsonObject.getBoolean("success");
	        			if( success_flag ){
	        				handler.sendEmptyMessage(Constant.SUCCESSFUL);
	        			}else{
	        				info = jsonObject.getString("info");
	        				handler.sendEmptyMessage(Constant.FAILED);
	        			}
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        			info = "连接服务器失败";
	        			handler.sendEmptyMessage(Constant.FAILED);
	        		} 
        		}else{
            		info = "连接服务器失败";
            		handler.sendEmptyMessage(Constant.FAILED);
            	}
        	};
       	}.start();
	}
	
	/**
	 * Each row shows one entry of eventList, reusing row views through Holder.
	 */
	private class AddShopAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return eventList.size();
		}

		@Override
		public Object getItem(int position) {
			return eventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			if( convertView == null ){
				holder = new Holder();
				convertView = getLayoutInflater().inflate( R.layout.item_vip_clearing_list, null);
				holder.add = (Button) convertView.findViewById(R.id.add_goods_item_vip_clearing_list);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon_item_vip_clearing_list);
				holder.minus = (Button) convertView.findViewById(R.id.minus_goods_item_vip_clearing_list);
				holder.name = (TextView) convertView.findViewById(R.id.goods_title_item_vip_clearing_list);
				holder.price = (TextView) convertView.findViewById(R.id.price_item_vip_clearing_list);
				holder.qty = (TextView) convertView.findViewById(R.id.goods_num_item_vip_clearing_list);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			// The position is stored in the holder on every bind, so when a view is reused its
			// buttons act on the goods now shown in it.
			holder.position = position;
			holder.name.setText( eventList.get(position).getGoodsName() );
			holder.price.setText("单价："+eventList.get(position).getOldPrice() );
			holder.qty.setText( "" + eventList.get(position).getGoodsQty() );
			ImageLoader.getInstance().displayImage( eventList.get(position).getGoodsIcon(), holder.icon, new ImageLoadingListener() {
				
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
			});
			
			holder.add.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The quantity is changed on the Goods object itself and written back into the
					// map under its id. getPromotion then recomputes the total, the id and
					// quantity strings and the list.
					eventList.get(holder.position).setGoodsQty(eventList.get(holder.position).getGoodsQty()+1);
					app.shopPromptionMap.put( eventList.get(holder.position).getGoodsId(), eventList.get(holder.position));
					getPromotion();
				}
			});
			
			holder.minus.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Decrementing stops at 1, so an item's quantity never drops to zero and goods
					// cannot be removed from this screen.
					if( eventList.get(holder.position).getGoodsQty() > 1 ){
						eventList.get(holder.position).setGoodsQty(eventList.get(holder.position).getGoodsQty()-1);
						app.shopPromptionMap.put( eventList.get(holder.position).getGoodsId(), eventList.get(holder.position));
						getPromotion();
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * Caches a row's child views and the position of the row it currently shows.
		 */
		class Holder{
			ImageView icon;
			Button add;
			Button minus;
			TextView name;
			TextView price;
			TextView qty;
			int position;
		}
		
	}

}
