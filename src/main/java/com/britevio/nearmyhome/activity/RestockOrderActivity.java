/*
 * Shows the supplier cart held in app.supplierCartMap as a list with per-item plus and minus
 * buttons, keeps a running total, and submits the order to the server on a background thread.
 * getSupplierCart rebuilds the list, the total and four comma-joined strings (types, goodsIds,
 * goodsNums, states) from the map, and it runs again after every quantity change. submitOrder
 * reads those strings and payType, and its worker thread writes orderNo, salePrice, orderName and
 * info before posting SUCCESSFUL or FAILED to the handler. The handler, on the main thread, opens
 * AlipayActivity or shows a toast, then returns RESULT_OK and closes.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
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

public class RestockOrderActivity extends MyActivity {
	private Button back;
	private Button ok;
	private TextView total;
	private ListView listView;
	private ProgressDialog dialog;//加载框
	private RadioGroup paymentSelect;//支付方式选择
	private double totalMoneyValue;//总计金额
	private double salePrice;
	private List<Goods> supplierGoodsList=new ArrayList<Goods>();
	/**
	 * Stays 0 until a radio button is checked, and the confirm dialog refuses to submit while it
	 * is 0.
	 */
	private int payType=0;//选择支付方式 1表示支付宝 2表示货到付款
	/**
	 * These four strings are built in the same map iteration, so position i in each refers to the
	 * same item, e.g. two goods with quantities 2 and 1 give goodsNums "2,1".
	 */
	private String types="";
	private String goodsIds="";
	private String goodsNums="";
	private String states="";
	/**
	 * Set by the worker thread before it sends FAILED, so the handler's toast reads the message
	 * for that failure.
	 */
	private String info="";//回传信息
	private String orderNo="";
	private String orderName="";
	private String supplierId="";
	private String superId="";
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL://下单成功进行相应的跳转
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				if(payType==1){
					Intent intent=new Intent(RestockOrderActivity.this, AlipayActivity.class);
					// The Alipay order number is superId placed in front of the server's orderId,
					// e.g. superId "S" and orderId "100" give "S100".
					intent.putExtra("orderNo", superId+orderNo);
					intent.putExtra("salePrice", salePrice);
					intent.putExtra("orderName", orderName);
					startActivity(intent);
				}
				if(payType==2){
					MyUtil.toastShow(RestockOrderActivity.this, "订单已提交");
				}
				// Reached for both payment types, so the caller sees RESULT_OK whether or not
				// Alipay was opened.
				setResult(RESULT_OK);
				finish();
				break;
			case Constant.FAILED:
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				MyUtil.toastShow(RestockOrderActivity.this, info);
				break;

			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restock_order);
		init();
		getSupplierCart();
	}
	
	private void init(){
		TAG="RestockOrderActivity";
		supplierId=getIntent().getStringExtra("supplierId");
		superId=getIntent().getStringExtra("superId");
		back=(Button) findViewById(R.id.back_activity_restock_order);
		listView= (ListView) findViewById(R.id.list_restock_order);
		ok= (Button) findViewById(R.id.restock_restock_order);
		total=(TextView) findViewById(R.id.total_activity_restock_order);
		paymentSelect= (RadioGroup) findViewById(R.id.payment_select_activity_restock_order);
		total=(TextView) findViewById(R.id.total_activity_restock_order);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RestockOrderActivity.this.finish();
			}
		});
		paymentSelect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.alipay_activity_restock_order://支付宝软件支付
					payType=1;
					break;
				case R.id.pay_on_delivery_activity_restock_order:
					payType=2;
					break;

				default:
					break;
				}
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(RestockOrderActivity.this).setTitle("确认提交订单？").setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							// payType is checked only after the user confirms, so the dialog
							// closes first and then the toast asks for a payment method.
							if(payType==0){
								MyUtil.toastShow(RestockOrderActivity.this, "请选择支付方式");
							}else{
								submitOrder();
							}
						}
					}).setNegativeButton("否", null).create().show();	
			}
		});
	}
	
	/**
	 * Every accumulator is reset first because this runs again after each plus or minus click, and
	 * the strings would otherwise keep growing with duplicate entries.
	 */
	public void getSupplierCart(){
		totalMoneyValue=0;
		supplierGoodsList.clear();
		types="";
		goodsIds="";
		goodsNums="";
		states="";
		for(Map.Entry<String, Goods> entry:app.supplierCartMap.entrySet()){
			// Each item's state is set to 0 before the second loop reads it, so states holds one 0
			// per item.
			entry.getValue().setState(0);
			// Line total is unit price times quantity, e.g. 2.5 × 3 = 7.5 added to
			// totalMoneyValue.
			double price=entry.getValue().getGoodsPrice()*entry.getValue().getGoodsQty();
			totalMoneyValue+=price;
			Log.e(TAG, "totalMoneyValue = "+totalMoneyValue);
		}
		for(Map.Entry<String, Goods> entry:app.supplierCartMap.entrySet()){

			// The first value goes in without a separator and later ones get a leading comma, so
			// three items give "a,b,c".
			if(types.equals("")){
				types+=entry.getValue().getOrderType();
			}else{
				types+=","+entry.getValue().getOrderType();
			}
			if(goodsIds.equals("")){
				goodsIds+=entry.getValue().getGoodsId();
			}else{
				goodsIds+=","+entry.getValue().getGoodsId();
			}
			if(goodsNums.equals("")){
				goodsNums+=entry.getValue().getGoodsQty();
			}else{
				goodsNums+=","+entry.getValue().getGoodsQty();
			}
			if(states.equals("")){
				states+=entry.getValue().getState();
			}else{
				states+=","+entry.getValue().getState();
			}
			supplierGoodsList.add(entry.getValue());

		}
		// A fresh adapter is set on every rebuild, so the list redraws from the newly refilled
		// supplierGoodsList.
		listView.setAdapter(new RestockOrderAdapter());
		// submitOrder compares this value, rounded to 2 places, with the server's salePrice.
		totalMoneyValue=MyUtil.formatDouble(2, totalMoneyValue);
		total.setText("总计（元）："+totalMoneyValue);
		
		Log.e(TAG, "types = "+types);
		Log.e(TAG, "goodsIds = "+goodsIds);
		Log.e(TAG, "goodsNums = "+goodsNums);
		Log.e(TAG, "states = "+states);
	}
	
	private class RestockOrderAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return supplierGoodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return supplierGoodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView==null){
				holder=new Holder();
				convertView=getLayoutInflater().inflate(R.layout.item_vip_clearing_list, null);
				holder.add=(Button) convertView.findViewById(R.id.add_goods_item_vip_clearing_list);
				holder.icon=(ImageView) convertView.findViewById(R.id.icon_item_vip_clearing_list);
				holder.minus=(Button) convertView.findViewById(R.id.minus_goods_item_vip_clearing_list);
				holder.name=(TextView) convertView.findViewById(R.id.goods_title_item_vip_clearing_list);
				holder.price=(TextView) convertView.findViewById(R.id.price_item_vip_clearing_list);
				holder.qty=(TextView) convertView.findViewById(R.id.goods_num_item_vip_clearing_list);
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
			holder.position=position;
			holder.name.setText(supplierGoodsList.get(position).getGoodsName());
			holder.price.setText("单价："+supplierGoodsList.get(position).getGoodsPrice());
			holder.qty.setText(""+supplierGoodsList.get(position).getGoodsQty());
			ImageLoader.getInstance().displayImage(supplierGoodsList.get(position).getGoodsIcon(), holder.icon,new ImageLoadingListener() {
				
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
			// The listeners capture this holder, not the position argument, so a recycled view's
			// buttons follow its latest position.
			final Holder holder1=holder;
			holder.add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The shared Goods object is changed in place and stored again under its
					// goodsId, then getSupplierCart recomputes the total and the strings.
					supplierGoodsList.get(holder1.position).setGoodsQty(supplierGoodsList.get(holder1.position).getGoodsQty()+1);
					app.supplierCartMap.put(supplierGoodsList.get(holder1.position).getGoodsId(), supplierGoodsList.get(holder1.position));
					getSupplierCart();
				}
			});
			
			holder.minus.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The decrement happens only while the quantity is above 1, so an item cannot
					// go below 1 or be removed from this screen.
					if(supplierGoodsList.get(holder1.position).getGoodsQty()>1){
						supplierGoodsList.get(holder1.position).setGoodsQty(supplierGoodsList.get(holder1.position).getGoodsQty()-1);
						app.supplierCartMap.put(supplierGoodsList.get(holder1.position).getGoodsId(), supplierGoodsList.get(holder1.position));
						getSupplierCart();
					}
				}
				
			});
			
			return convertView;
		}
		
		class Holder{
			ImageView icon;
			TextView name;
			TextView price;
			Button add;
			TextView qty;
			Button minus;
			int position;
		}
		
	}

	/**
	 * 提交订单
	 */
	private void submitOrder(){
		// The dialog can be cancelled with back, which hides it but does not stop the request
		// thread.
		dialog=ProgressDialog.show(RestockOrderActivity.this, null, "正在提交", false, true);
		new Thread(){
			@Override
			public void run() {
				// Uses the strings as they stood after the last getSupplierCart call, so quantity
				// changes made before the click are included.
				String param="userId="+app.userId+"&types="+types+"&goodsId="+goodsIds+"&goodsNum="+goodsNums+"&states="+states+"&payType="+payType;
				String result=MyHttpClient.sPost(Constant.SUBMIT_ORDER, param);
				// An empty response is treated as a connection failure.
				if(!result.equals("")){
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						Log.e(TAG, "result = "+jsonObject.toString());
						boolean success=jsonObject.getBoolean("success");
						if(success){
							JSONObject dataObj=jsonObject.getJSONObject("data");
							orderNo=dataObj.getString("orderId");
							salePrice=dataObj.getDouble("salePrice");
							orderName=dataObj.getString("orderName");
							// Even when the server reports success, the order counts as failed
							// unless the server's salePrice, rounded to 2 places, equals the local
							// total, e.g. 7.5 vs 7.50 passes.
							if(totalMoneyValue==MyUtil.formatDouble(2, salePrice)){
								handler.sendEmptyMessage(Constant.SUCCESSFUL);
							}else{
								info="提交失败";
								handler.sendEmptyMessage(Constant.FAILED);
							}
						}else{
							info=jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						info="连接服务器失败";
						handler.sendEmptyMessage(Constant.FAILED);
					}
				}else {
					info="连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		}.start();
	}
}
