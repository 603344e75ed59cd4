/*
 * Shows the progress log of one order. The order id and business id come from the launching
 * Intent's "orderId" and "bussId" extras. A background thread posts both ids to the order-logs
 * endpoint and parses each entry of data.orderLog into a remark and a time. It adds these to
 * orderLogsList and then signals the handler. On the main thread the handler dismisses the loading
 * dialog and binds a new adapter over the list, or shows the failure text from info as a toast.
 */
package com.britevio.nearmyhome.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.OrderLogsAdapter;
import com.britevio.nearmyhome.entity.OrderLogs;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderProcessActivity extends Activity {

    private ListView listView;
    private Button back;

    /**
     * Filled only by the loader thread before it sends Constant.SUCCESSFUL. The list is then
     * handed whole to a new adapter, which sees the finished list.
     */
    private List<OrderLogs> orderLogsList = new ArrayList<OrderLogs>();
    private String TAG = "OrderProcessActivity";
    private ProgressDialog dialog;
    private String orderId = "";
    private String bussId = "";
    private String info = "";

    // 1005 加载成功，1006 加载失败
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                case Constant.SUCCESSFUL:
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }

                    // A new adapter is created on each success message rather than refreshing an
                    // existing one.
                    listView.setAdapter(new OrderLogsAdapter(orderLogsList,OrderProcessActivity.this));
                    break;
                case Constant.FAILED:
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    // info is set on the loader thread just before Constant.FAILED is sent, so the
                    // message carries the text.
                    MyUtil.toastShow(OrderProcessActivity.this,info);
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_process);

        orderId = getIntent().getStringExtra("orderId");
        bussId = getIntent().getStringExtra("bussId");
        listView = (ListView) findViewById(R.id.list_activity_order_process);
        back = (Button) findViewById(R.id.back_activity_order_process);

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getOrderLogs();
    }

    /**
     * 获取订单进度列表
     */
    private void getOrderLogs() {
        // The dialog is cancelable, so the user may dismiss it first. Both handler cases check
        // isShowing before dismissing.
        dialog = ProgressDialog.show(OrderProcessActivity.this, null, "正在加载",false, true);
        new Thread(){
            public void run() {
                // onCreate sets both ids before this method is called.
                String param = "orderId="+orderId+"&bussId="+bussId;
                String result = MyHttpClient.sPost(Constant.ORDER_LOGS, param);
                if(!result.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG,"getOrderLogs = " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");
                        if(success){
                            JSONObject data = jsonObject.optJSONObject("data");
                            if(data != null){
                                JSONArray orderLog = data.optJSONArray("orderLog");
                                // A missing orderLog array skips the loop, leaving the list empty,
                                // and success is still reported.
                                for(int i = 0; orderLog != null && i < orderLog.length();i++){
                                    OrderLogs logs = new OrderLogs();
                                    // getString throws if an entry lacks soloOrderRemark or
                                    // soloDatetime, which stops the loop.
                                    logs.setContent(orderLog.optJSONObject(i).getString("soloOrderRemark"));//进度
                                    logs.setTime(orderLog.optJSONObject(i).getString("soloDatetime"));//进度对应时间
                                    orderLogsList.add(logs);
                                }
                            }else{
                                info = jsonObject.getString("info");
                                handler.sendEmptyMessage(Constant.FAILED);
                            }
                            handler.sendEmptyMessage(Constant.SUCCESSFUL);
                        }else{
                            info = jsonObject.getString("info");
                            handler.sendEmptyMessage(Constant.FAILED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // An empty response from sPost counts as a connection failure.
                    info = "连接服务器失败";
                    handler.sendEmptyMessage(Constant.FAILED);
                }
            };
        }.start();
    }
}
