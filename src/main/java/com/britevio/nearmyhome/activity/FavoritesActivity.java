/*
 * Shows the signed-in user's favorite shops and favorite services in two overlapping lists,
 * switched by a radio group, and loads them page by page from the collection endpoint.
 * getFavorites posts the user id, the type (1 for shops, 2 for services) and that type's saved
 * cursor on a background thread. It parses the JSON into Shop or Services objects and hands the
 * page to the main-thread handler. The handler appends the page to the matching list and creates
 * or refreshes its adapter. loadState is set when each request starts and cleared by the handler,
 * so scroll-to-end and tab switches don't start a second request while one is running.
 */
package com.britevio.nearmyhome.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.ServiceShopListAdapter;
import com.britevio.nearmyhome.adapter.ShopAdapter;
import com.britevio.nearmyhome.entity.Services;
import com.britevio.nearmyhome.entity.Shop;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏
 */

public class FavoritesActivity extends MyActivity{

    private RadioGroup radioGroup;
    private ListView shopListView;
    private ListView serviceListView;
    private Button back;

    private ShopAdapter shopAdapter;
    private ServiceShopListAdapter serviceAdapter;

    /**
     * Backing lists handed to the adapters; pages are only ever appended here with addAll, so the
     * adapters see the growth through notifyDataSetChanged.
     */
    private List<Shop> shopFavoritesList = new ArrayList<>();
    private List<Services> servicesFavoritesList = new ArrayList<>();
    private String info = "";
    /**
     * Shared between the request thread and the handler. The handler reads it to decide which list
     * receives msg.obj, so it must still hold the type of the request whose reply arrives.
     */
    private int collectType = 1;  //1：店铺收藏  2：服务收藏
    /**
     * Paging cursor sent as serachtTime, copied from shopTime or serviceTime at the start of each
     * request. Those two keep a separate cursor per type and are updated from the reply's lastTime
     * only when the page has rows, so an empty page leaves the next request asking from the same
     * point.
     */
    private String lastTime = "";
    private ProgressDialog dialog;
    private String shopTime = "";
    private String serviceTime = "";
    private boolean loadState = false;  //加载中为true

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        init();
    }


    private void init() {
        TAG = "FavoritesActivity";
        radioGroup = (RadioGroup) findViewById(R.id.radio_group_favorites);
        shopListView = (ListView) findViewById(R.id.shop_list_favorites);
        serviceListView = (ListView) findViewById(R.id.service_list_favorites);
        back = (Button) findViewById(R.id.back_activity_favorites);

        // Requests the next shop page when scrolling stops with the last row visible. For example,
        // with 10 rows loaded getCount() is 10, and the check fires once position 9 is on screen.
        shopListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount()
                        - 1) {
                    // Skipped while a request is in flight; otherwise each idle scroll at the
                    // bottom would post another request with the same cursor.
                    if (!loadState){
                        getFavorites(1);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // Same paging trigger for the service list, requesting type 2.
        serviceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount()
                        - 1) {
                    if (!loadState){
                        getFavorites(2);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A tab switch during a load is refused with a toast. The radio button has already
                // changed, but the visible list and collectType stay as they were.
                if (loadState){
                    MyUtil.toastShow(FavoritesActivity.this, "加载中，请稍后");
                }else{
                    switch (checkedId){
                        case R.id.radio_button_shop_favorites:
                            shopListView.setVisibility(View.VISIBLE);
                            serviceListView.setVisibility(View.INVISIBLE);
                            // Switching tabs requests the next page of that type from its saved
                            // cursor and appends it to whatever that list already holds.
                            getFavorites(1);
                            break;
                        case R.id.radio_button_service_favorites:
                            serviceListView.setVisibility(View.VISIBLE);
                            shopListView.setVisibility(View.INVISIBLE);
                            getFavorites(2);
                            break;
                    }
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The first request starts before the dialog exists. The handler runs on the main thread
        // and cannot process the reply until onCreate returns, by which point dialog is assigned.
        getFavorites(1);  //进入界面是加载店铺收藏
        dialog = ProgressDialog.show(this, null, "正在加载", false, true);
    }

    private void getFavorites(int Type) {
        // Set on the calling main thread before the worker starts, so the guards in the listeners
        // see it at once.
        loadState = true;
        collectType = Type;
        // Picks this type's cursor. Any other Type value leaves lastTime as the previous
        // request's.
        if (collectType == 1){
            lastTime = shopTime;
        }
        if (collectType == 2){
            lastTime = serviceTime;
        }

        new Thread(){
            @Override
            public void run() {
                // Form-encoded body; shopId is sent empty.
                String param = "userId=" + app.userId + "&collectType=" + collectType
                        + "&shopId=&serachtTime=" + lastTime;
                String result = MyHttpClient.sPost(Constant.COLLECTION, param);
                // An empty string from sPost is treated as a connection failure.
                if (!result.equals("")){
                    List<Shop> shopPage = new ArrayList<>();
                    List<Services> servicePage = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "getFavorites = " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");
                        if (success){
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray collection = data.getJSONArray("collection");
                            // An empty collection still reports SUCCESSFUL with an empty page.
                            // loadState is cleared and the dialog closed, but the cursor is not
                            // updated.
                            if (collection.length() != 0){
                                if (collectType == 1){
                                    for (int i = 0; i < collection.length(); i++) {
                                        Shop shop = new Shop();
                                        // Both types read the same shopId, shopName and shopIcon
                                        // keys. A missing key throws JSONException, and the whole
                                        // page is dropped with the connection-failure message.
                                        shop.setId(collection.getJSONObject(i).getString("shopId"));
                                        shop.setName(collection.getJSONObject(i).getString("shopName"));
                                        shop.setIcon(collection.getJSONObject(i).getString("shopIcon"));
                                        shopPage.add(shop);
                                    }
                                    // The cursor is stored before the message is sent, so the next
                                    // scroll-triggered request already uses it.
                                    shopTime = data.getString("lastTime");
                                }
                                if (collectType == 2){
                                    for (int i = 0; i < collection.length(); i++) {
                                        Services services = new Services();
                                        services.setServiceId(collection.getJSONObject(i).getString("shopId"));
                                        services.setServicesName(collection.getJSONObject(i).getString("shopName"));
                                        services.setServicesIcon(collection.getJSONObject(i).getString("shopIcon"));
                                        servicePage.add(services);
                                    }
                                    serviceTime = data.getString("lastTime");
                                }
                            }
                            // Only the page built for collectType is sent; the handler casts
                            // msg.obj using the same collectType value.
                            handler.obtainMessage(Constant.SUCCESSFUL, collectType == 1 ? shopPage : servicePage).sendToTarget();
                        }else {
                            // info is written here on the worker and read by the handler on the
                            // main thread when FAILED arrives.
                            info = jsonObject.getString("info");
                            handler.sendEmptyMessage(Constant.FAILED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        info = "连接服务器失败";
                        handler.sendEmptyMessage(Constant.FAILED);
                    }
                }else {
                    info = "连接服务器失败";
                    handler.sendEmptyMessage(Constant.FAILED);
                }
            }
        }.start();
    }

    /**
     * Created during construction on the main thread, so messages from the worker are handled on
     * the UI thread, where the lists and adapters may be touched.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case Constant.SUCCESSFUL:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadState = false;
                    // The adapter is created once, on the first page, wrapping the backing list
                    // itself. Later pages only notify it, since they were added to that same list.
                    if(collectType == 1){
                        shopFavoritesList.addAll((List<Shop>) msg.obj);
                        if (shopAdapter == null){
                            shopAdapter = new ShopAdapter(FavoritesActivity.this, shopFavoritesList, 2);
                            shopListView.setAdapter(shopAdapter);
                        }else{
                            shopAdapter.notifyDataSetChanged();
                        }
                    }

                    if(collectType == 2){
                        servicesFavoritesList.addAll((List<Services>) msg.obj);
                        if (serviceAdapter == null){
                            serviceAdapter = new ServiceShopListAdapter(FavoritesActivity.this, servicesFavoritesList, 1);
                            serviceListView.setAdapter(serviceAdapter);
                        }else{
                            serviceAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case Constant.FAILED:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Clearing loadState on failure lets the next scroll or tab switch retry with
                    // the unchanged cursor.
                    loadState = false;
                    MyUtil.toastShow(FavoritesActivity.this, info);
                    break;
            }
        }
    };
}
