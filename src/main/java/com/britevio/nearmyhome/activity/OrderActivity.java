/*
 * Shows the user's orders in four tabbed lists, one per order type 1 to 4, and loads them from the
 * server one page at a time. getOrder starts a background thread that posts the user id, the type
 * and that type's last-order time. The thread parses the reply into a page of orders and, when the
 * page is not empty, stores the server's lastTime as that type's next cursor. The handler runs on
 * the main thread; it appends the page to the type's list and binds or refreshes that list's
 * adapter. The shared loadState flag allows one request at a time: getOrder sets it, the handler's
 * result and failure cases clear it, and tab switches and scroll loads are refused while it is
 * set.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.OrderAdapter;
import com.britevio.nearmyhome.entity.Order;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单页面 包括：
 * 1、到店消费
 * 2、服务预约
 * 3、外卖订单
 * 4、服务预定
 */
public class OrderActivity extends MyActivity{

    private RadioGroup radioGroup;//tab切换
    private ListView shopOrder;//到店消费
    private ListView serviceOrder;//服务预约
    private ListView deliveryOrder;//外卖
    private ListView serviceReservation;//服务预定
    private Button back;//返回按钮

    private ProgressDialog dialog;
    /**
     * Each adapter stays null until the first page of its type reaches the handler, which creates
     * it and binds it to the matching ListView.
     */
    private OrderAdapter shopOrderAdapter, serviceAdapter, deliveryAdapter, serviceReservationAdapter;
    /**
     * Each list holds every page loaded so far for one type, in arrival order, and is changed only
     * on the main thread by the handler or onActivityResult.
     */
    private List<Order> shopOrderList = new ArrayList<Order>();
    private List<Order> serviceOrderList = new ArrayList<Order>();
    private List<Order> deliveryOrderList = new ArrayList<Order>();
    private List<Order> serviceReservationList = new ArrayList<Order>();
    /**
     * Set by the loader thread just before it sends Constant.FAILED, then shown as a toast by the
     * handler.
     */
    private String info = "";

    /**
     * The type of the latest request. Each loader thread keeps its own type, which picks the list
     * its page goes into and is the message code sent to the handler.
     */
    private int orderType = 1;//1 到店消费,2 服务预约,3 外卖,4服务预定列表
    /**
     * Loader threads do not read this field: getOrder copies it into a local before starting the
     * thread.
     */
    private String orderTime = "";// 获取最后一条订单的时间
    /**
     * Per-type paging cursors sent as orderTime. An empty string asks for the first page, and each
     * later non-empty page replaces the cursor with the server's lastTime. For example, a first
     * page of 10 orders with lastTime T sets shopTime to T, so the next scroll load asks for
     * orders after T.
     */
    private String shopTime = "";
    private String serviceTime = "";
    private String deliveryTime = "";
    private String serviceReservationTime = "";

    /**
     * Set to true by getOrder and set back to false only by the handler's result and failure
     * cases, so at most one request is in flight across all four tabs.
     */
    private boolean loadState = false;//判断是否可以加载，如果正在加载，则不能再次加载

    // 消息编号与订单类型一致：1-4 加载完成，1006 加载失败
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // msg.obj is the page built by the loader thread. It can be an empty list, and then
            // the adapter is still created or refreshed but no rows are added.
            switch (msg.what) {
                // Message codes 1 to 4 match the page's order type. Each code closes the dialog,
                // clears the loading flag, adds the page and then binds or refreshes that tab's list.
                case 1:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadState = false;
                    // Pages are appended, never replaced, so the list grows as the user scrolls.
                    // Only onActivityResult clears it.
                    shopOrderList.addAll((List<Order>) msg.obj);

                    // The adapter is created once with the list object itself and the order type.
                    // Later pages only need notifyDataSetChanged, because the adapter holds this
                    // same list.
                    if(shopOrderAdapter==null){
                        shopOrderAdapter = new OrderAdapter(OrderActivity.this,shopOrderList, msg.what);
                        shopOrder.setAdapter(shopOrderAdapter);
                    }else{
                        shopOrderAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    loadState = false;
                    serviceOrderList.addAll((List<Order>) msg.obj);

                    if(serviceAdapter == null){
                        serviceAdapter = new OrderAdapter(OrderActivity.this, serviceOrderList, msg.what);
                        serviceOrder.setAdapter(serviceAdapter);
                    }else{
                        serviceAdapter.notifyDataSetChanged();
                    }
                    break;
                case 3:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadState = false;
                    deliveryOrderList.addAll((List<Order>) msg.obj);

                    if(deliveryAdapter==null){
                        deliveryAdapter = new OrderAdapter(OrderActivity.this,deliveryOrderList, msg.what);
                        deliveryOrder.setAdapter(deliveryAdapter);
                    }else{
                        deliveryAdapter.notifyDataSetChanged();
                    }
                    break;
                case 4:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadState = false;
                    serviceReservationList.addAll((List<Order>) msg.obj);

                    if(serviceReservationAdapter==null){
                        serviceReservationAdapter = new OrderAdapter(OrderActivity.this,serviceReservationList, msg.what);
                        serviceReservation.setAdapter(serviceReservationAdapter);
                    }else{
                        serviceReservationAdapter.notifyDataSetChanged();
                    }
                    break;
                // On failure the lists and cursors stay as they were, so the same request can be
                // retried by scrolling or by selecting the tab again.
                case Constant.FAILED:
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    loadState = false;
                    MyUtil.toastShow(OrderActivity.this,info);
                    break;
                // Clears the loading state without touching any list or cursor.
                case Constant.NO_MORE_DATA:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadState = false;
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        init();//初始化控件
    }

    /**
     * 初始化控件
     */
    private void init() {
        // TAG and app are not declared in this class. TAG is used by the loader thread's log
        // lines, and app supplies the user id in the request.
        TAG = "OrderActivity";

        radioGroup = (RadioGroup) findViewById(R.id.radio_group_order);
        shopOrder = (ListView) findViewById(R.id.list_shop_order_order);
        serviceOrder = (ListView) findViewById(R.id.list_service_order_order);
        deliveryOrder = (ListView) findViewById(R.id.list_delivery_order_order);
        serviceReservation = (ListView) findViewById(R.id.list_service_reservation_order);
        back = (Button) findViewById(R.id.back_activity_order);

        // Hidden lists keep their layout space, and only the selected one is shown.
        shopOrder.setVisibility(View.INVISIBLE);
        serviceOrder.setVisibility(View.INVISIBLE);
        deliveryOrder.setVisibility(View.INVISIBLE);
        serviceReservation.setVisibility(View.INVISIBLE);

        //选择到店消费、服务预约、外卖订单或者服务预定
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // While a request is running, the tab click only shows a toast. No request starts
                // and no list's visibility changes.
                if (loadState) {
                    MyUtil.toastShow(OrderActivity.this, "加载中，请稍后");
                } else {
                    switch (checkedId) {
                        case R.id.radio_btn_shop_order_order:
                            // Selecting a tab does not reload it from the start. It asks for the
                            // page after that tab's stored cursor, so rows already shown stay and
                            // any new page is appended.
                            getOrder(1);
                            shopOrder.setVisibility(View.VISIBLE);
                            serviceOrder.setVisibility(View.INVISIBLE);
                            deliveryOrder.setVisibility(View.INVISIBLE);
                            serviceReservation.setVisibility(View.INVISIBLE);
                            break;
                        case R.id.radio_btn_service_order_order:
                            getOrder(2);
                            serviceOrder.setVisibility(View.VISIBLE);
                            shopOrder.setVisibility(View.INVISIBLE);
                            deliveryOrder.setVisibility(View.INVISIBLE);
                            serviceReservation.setVisibility(View.INVISIBLE);
                            break;
                        case R.id.radio_btn_delivery_order_order:
                            getOrder(3);
                            deliveryOrder.setVisibility(View.VISIBLE);
                            shopOrder.setVisibility(View.INVISIBLE);
                            serviceOrder.setVisibility(View.INVISIBLE);
                            serviceReservation.setVisibility(View.INVISIBLE);
                            break;
                        case R.id.radio_btn_service_reservation_order:
                            getOrder(4);
                            serviceReservation.setVisibility(View.VISIBLE);
                            shopOrder.setVisibility(View.INVISIBLE);
                            serviceOrder.setVisibility(View.INVISIBLE);
                            deliveryOrder.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        //滑动到底部时加载更多
        shopOrder.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires once scrolling has stopped with the last row on screen. getCount()
                // includes every loaded row, so this means the user reached the end of what is
                // loaded.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    // Without this check, a second bottom-of-list stop during a load would start a
                    // duplicate request with the same cursor.
                    if (!loadState) {
                        getOrder(1);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        serviceOrder.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (!loadState) {
                        getOrder(2);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        deliveryOrder.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (!loadState) {
                        getOrder(3);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        serviceReservation.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (!loadState) {
                        getOrder(4);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });


        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // orderType is still 1 here, so the first load fetches in-store orders with an empty
        // cursor.
        getOrder(orderType);
        shopOrder.setVisibility(View.VISIBLE);//默认选中到店消费
        serviceOrder.setVisibility(View.INVISIBLE);
        deliveryOrder.setVisibility(View.INVISIBLE);
        serviceReservation.setVisibility(View.INVISIBLE);
        // The dialog is created after the thread starts. This is safe because the handler runs on
        // the main thread and cannot handle the result until onCreate returns. Later loads show no
        // dialog, so the handler checks isShowing before dismissing.
        dialog = ProgressDialog.show(OrderActivity.this, null, null, false, true);

    }

    /**
     * 获取订单
     * @param type
     */
    private void getOrder(int type) {
        // The flag is set before the thread starts, so a tap or scroll event handled next on the
        // main thread already sees the load as busy.
        loadState = true;
        orderType = type;

        // A type outside 1 to 4 keeps the previous orderTime, and the thread then sends a message
        // code that no handler case uses.
        switch(orderType){
            case 1:
                orderTime = shopTime;
                break;
            case 2:
                orderTime = serviceTime;
                break;
            case 3:
                orderTime = deliveryTime;
                break;
            case 4:
                orderTime = serviceReservationTime;
                break;
            default:
                break;
        }

        // The thread uses this copy and the type parameter rather than the fields, so a later
        // getOrder call cannot change a request that is already running.
        final String time = orderTime;
        new Thread(){
            public void run() {
                Log.e(TAG, "orderType = " + type);
                Log.e(TAG, "time = " + time);
                // With an empty time, the request ends in "orderTime=" and asks the server for the
                // newest orders.
                String param = "userId="+app.userId+"&orderType="+type+"&orderTime="+time;
                String result = MyHttpClient.sPost(Constant.FIND_NEW_ORDER_LIST, param);
                // An empty response is treated as a connection failure.
                if(!result.equals("")){
                    List<Order> page = new ArrayList<Order>();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "getOrder = " + jsonObject.toString());
                        // getBoolean throws if "success" is missing or not a boolean. The catch
                        // below then reports a connection failure.
                        boolean success = jsonObject.getBoolean("success");
                        if(success){
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray orderInfo = data.getJSONArray("orderInfo");
                            // An empty orderInfo array leaves the cursor unchanged. Scrolling to
                            // the bottom again then sends the same time, and the empty reply adds
                            // nothing.
                            if (orderInfo.length() !=0) {
                                for (int i = 0; i < orderInfo.length(); i++) {
                                    Order order = new Order();
                                    order.setId(orderInfo.getJSONObject(i).getString("id"));//订单id
                                    order.setCreatetime(orderInfo.getJSONObject(i).getString("createtime"));//创建时间
                                    order.setIcon(orderInfo.getJSONObject(i).getString("icon"));//商铺头像
                                    order.setName(orderInfo.getJSONObject(i).getString("name"));//商铺名称
                                    order.setState(orderInfo.getJSONObject(i).getInt("state"));//状态
                                    order.setPayType(orderInfo.getJSONObject(i).getInt("payType"));//支付方式
                                    order.setShopId(orderInfo.getJSONObject(i).getString("bid"));//商铺id
                                    // Only orderId uses optString, so a missing orderId becomes an
                                    // empty string. Any other missing field throws and fails the
                                    // whole page.
                                    order.setOrderId(orderInfo.getJSONObject(i).optString("orderId"));//订单编号
                                    order.setSaleMoney(orderInfo.getJSONObject(i).getString("saleMoney"));
                                    // The handler adds the page to the list of the requested
                                    // type, behind the earlier pages.
                                    page.add(order);
                                }
                                // The cursor is written on this thread once the whole page has
                                // parsed. The next getOrder on the main thread then reads it as
                                // that type's orderTime.
                                switch (type){
                                    case 1:
                                        shopTime = data.getString("lastTime");
                                        break;
                                    case 2:
                                        serviceTime = data.getString("lastTime");
                                        break;
                                    case 3:
                                        deliveryTime = data.getString("lastTime");
                                        break;
                                    case 4:
                                        serviceReservationTime = data.getString("lastTime");
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The message code is the order type, which tells the handler which
                            // list and adapter to update. An empty page is still sent, so
                            // loadState is cleared.
                            handler.obtainMessage(type, page).sendToTarget();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 reset the in-store and service-appointment tabs. The other types
        // are not refreshed here.
        switch(requestCode){
            case 1:
                //到店消费
                shopOrderList.clear();
                // Assumes that tab's adapter already exists, meaning at least one page of that
                // type has reached the handler.
                shopOrderAdapter.notifyDataSetChanged();
                // Resetting the cursor makes the next request fetch from the newest orders again,
                // refilling the list that was just cleared.
                shopTime = "";
                getOrder(1);
                break;
            case 2:
                //服务预约
                serviceOrderList.clear();
                serviceAdapter.notifyDataSetChanged();
                serviceTime = "";
                getOrder(2);
                break;
            default:
                break;
        }
    }
}
