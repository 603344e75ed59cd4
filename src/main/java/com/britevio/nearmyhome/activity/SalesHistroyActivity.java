/*
 * Loads the user's sales history from the server in pages and appends each page to one list as the
 * user scrolls to the bottom. lastTime works as a paging cursor: it is sent with each request and
 * replaced by the server's lastTime after each non-empty page. loadState is set before a request
 * starts and cleared in the handler, so only one request runs at a time. The worker thread passes
 * the parsed page to the handler, which updates the list on the main thread.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.GoodsAdapter;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售历史
 */
public class SalesHistroyActivity extends MyActivity {
	private Button back;
	private ListView listView;
	private ProgressDialog dialog;
	private GoodsAdapter adapter;
	private List<Goods> soldList=new ArrayList<Goods>();
	private String info="";
	/**
	 * Empty for the first request; afterwards holds the lastTime from the most recent non-empty
	 * page.
	 */
	private String lastTime="";
	private boolean loadState=false;
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				loadState=false;
				// msg.obj is the page built in getSold; adding it keeps earlier pages, and the
				// adapter is created once on the first success.
				soldList.addAll((List<Goods>) msg.obj);
				if(adapter==null){
					adapter=new GoodsAdapter(SalesHistroyActivity.this, soldList, 1);
					listView.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				break;
			case Constant.FAILED:
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
				loadState=false;
				MyUtil.toastShow(SalesHistroyActivity.this, info);
				break;

			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sales_history);
		TAG="SalesHistroyActivity";
		listView= (ListView) findViewById(R.id.list_sales_histroy);
		back=(Button) findViewById(R.id.back_activity_sold_history);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState==SCROLL_STATE_IDLE){
					// A load starts only when scrolling stops with the last row visible and no
					// request is running.
					if(view.getLastVisiblePosition()==view.getCount()-1){
						if(!loadState){
							getSold();
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SalesHistroyActivity.this.finish();
			}
		});
		getSold();
		// Showing the dialog after starting the thread still works, because the handler runs on
		// the main thread only after onCreate returns.
		dialog=ProgressDialog.show(this, null, "正在加载", false, true);
		
	}
	
	private void getSold(){
		loadState=true;
		new Thread(){
			@Override
			public void run() {
				// selledTime is sent empty, and the cursor travels in the serachtText field.
				String param="userId="+app.userId+"&shopId="+app.shopId+"&selledTime=&serachtText="+lastTime;
				String result=MyHttpClient.sPost(Constant.SOLD_PRODUCT, param);
				if(!result.equals("")){
					List<Goods> page=new ArrayList<Goods>();
					JSONObject jsonObject;
					try {
						jsonObject=new JSONObject(result);
						Log.e(TAG, "result = "+jsonObject.toString());
						boolean success=jsonObject.getBoolean("success");
						if(success){
							JSONObject dataObj=jsonObject.getJSONObject("data");
							JSONArray jsonArray=dataObj.getJSONArray("selledInfo");
							// An empty array leaves lastTime unchanged but still sends an empty
							// SUCCESSFUL page, so scrolling to the end again repeats the same
							// request.
							if(jsonArray.length()!=0){
								for(int i=0;i<jsonArray.length();i++){
									Goods goods=new Goods();
									goods.setGoodsId(jsonArray.getJSONObject(i).getString("proId"));
									goods.setGoodsName(jsonArray.getJSONObject(i).getString("proName"));
									// proMoney goes into oldPrice and proDiscountPrice into
									// goodsPrice, both sent as strings and parsed to double.
									goods.setOldPrice(Double.parseDouble(jsonArray.getJSONObject(i).getString("proMoney")));
									goods.setGoodsIcon(jsonArray.getJSONObject(i).getString("proImg"));
									goods.setSold(jsonArray.getJSONObject(i).getString("proSellNum"));
									goods.setGoodsPrice(Double.parseDouble(jsonArray.getJSONObject(i).getString("proDiscountPrice")));
									page.add(goods);
								}
								lastTime=dataObj.getString("lastTime");
							}
							handler.obtainMessage(Constant.SUCCESSFUL, page).sendToTarget();
						}else {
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
