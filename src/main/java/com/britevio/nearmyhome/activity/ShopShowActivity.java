/*
 * Shows one shop's page: a header with icon, name, address, freight and rating, three switchable
 * lists (hot goods, comments, promotions) and a product search inside the shop. Each list is
 * fetched one page at a time on a new background thread, which posts a form request, parses the
 * JSON reply into Goods or Comment objects and passes the page to the UI-thread handler under a
 * message code. The handler appends the page to the matching backing list and then creates or
 * refreshes that list's adapter. Each list has its own cursor string, taken from the reply's
 * lastTime and sent with the next request to continue paging, and loadState marks a request in
 * flight so scrolling does not start a second one. Header values are stored in fields by the
 * worker thread before its message is sent, and the handler then writes them to the views.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.CommentAdapter;
import com.britevio.nearmyhome.adapter.GoodsAdapter;
import com.britevio.nearmyhome.adapter.ShopPromotionAdapter;
import com.britevio.nearmyhome.entity.Comment;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 展示一个店铺
 */
public class ShopShowActivity extends MyActivity {


    //图标
    private ImageView icon;
    //地址
    private TextView shopAddr;
    //店名
    private TextView shopName;
    //运费
    private TextView freight;
    //满多少运费免费
    private TextView freightFree;
    //热门商品 商品评论 促销活动分类
    private RadioGroup category;
    //搜索结果列表
    private ListView searchListView;
    //热门商品
    private ListView hotList;
    //商品评论
    private ListView commentListView;
    //促销活动
    private ListView eventList;
    //加入收藏
    private Button addFavorites;
    //打电话
    private Button call;
    //搜索
    private Button search;
    //评分
    private RatingBar ratingBar;
    //搜索栏
    private EditText searchBar;
    //进入商铺设置
    private Button settings;

    //返回
    private Button back;

    /**
     * Display mode read from the intent, default 1: 1 makes the add-to-favorites button visible
     * and 2 makes the settings button visible, while other values change neither.
     */
    private int type;
    /**
     * Read from the intent with default 0 and only passed through to the goods and promotion
     * adapters when the handler creates them.
     */
    private int type2;

    /**
     * Each adapter is created by the handler when the first page for its list arrives and is only
     * refreshed after that, so null means no page of that list has been shown yet.
     */
    private GoodsAdapter goodsAdapter;
    private GoodsAdapter searchAdapter;
    private ShopPromotionAdapter promotionAdapter;
    private CommentAdapter commentAdapter;

    /**
     * Backing lists that pages are appended to; the adapters keep these same instances, so the
     * code clears and mutates them in place rather than assigning new lists.
     */
    private List<Goods> goodsList = new ArrayList<Goods>();
    private List<Goods> promotionList = new ArrayList<Goods>();
    private List<Goods> searchList = new ArrayList<Goods>();
    private List<Comment> commentList = new ArrayList<Comment>();

    /**
     * Paging cursors sent as serachDate. An empty string asks for the first page, and after a page
     * with items each cursor becomes that reply's lastTime, so the next request continues from
     * there. A page with no items leaves the cursor unchanged.
     */
    private String hotTime = "";
    private String commentTime = "";
    private String eventTime = "";
    private String searchTime = "";

    /**
     * Filled from shopPhone by getHot, so it stays empty until the first successful hot-goods
     * reply.
     */
    private String phone = "";
    private String shopId = "";
    /**
     * Text for the FAILED toast; each worker thread sets it before sending FAILED, so the handler
     * shows the text that goes with that failure.
     */
    private String info = "";

    /**
     * Progress dialog for the first load and for adding to favorites; each handled message code
     * dismisses it if it is still showing.
     */
    private ProgressDialog dialog;

    /**
     * Header values are parsed on a worker thread in getHot and copied into the views only on the
     * UI thread, in the SUCCESSFUL branch.
     */
    private String iconText = "";
    private String addrText = "";
    private String freightText = "";
    private String freeFreightText = "";
    private String shopNameText = "";
    private float ratingText;

    //搜索框
    private RelativeLayout searchLayout;

    /**
     * True while a list request is in flight. The bottom-of-list scroll check loads the next hot
     * page only while it is false, and every reply branch except COLLECT_SUCCESS sets it back to
     * false.
     */
    private boolean loadState = false;

    /**
     * Built in a field initializer, which runs when the activity is constructed on the main
     * thread, so the no-argument constructor binds it to the main looper and every view or adapter
     * update from the worker threads passes through here. Each branch reads msg.obj as the page
     * type that its code carries.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.SUCCESSFUL:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadState = false;
                    // Appends instead of replacing, so pages build up; an empty page adds nothing
                    // but still closes the dialog and refreshes the header.
                    goodsList.addAll((List<Goods>) msg.obj);
                    // On the first page a new adapter is bound over goodsList; later pages only
                    // need a notify, because the adapter already holds that list.
                    if (goodsAdapter == null) {
                        goodsAdapter = new GoodsAdapter(ShopShowActivity.this, goodsList, type2);
                        hotList.setAdapter(goodsAdapter);
                    } else {
                        goodsAdapter.notifyDataSetChanged();
                    }

                    // The worker set these fields before it sent this message, so they match the
                    // latest successful reply.
                    ratingBar.setRating(ratingText);

                    // An empty address from the server is shown as a not-set label.
                    if (addrText.equals("")) {
                        shopAddr.setText("地址：未设置");
                    } else {
                        shopAddr.setText("地址：" + addrText);
                    }
                    freight.setText("运费" + freightText + "元");
                    freightFree.setText("满" + freeFreightText + "元免运费");
                    shopName.setText(shopNameText);

                    break;
                case Constant.FAILED:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Failure clears the busy flag as well, so scrolling to the bottom again
                    // retries the hot list.
                    loadState = false;
                    MyUtil.toastShow(ShopShowActivity.this, info);
                    break;

                case Constant.SEARCH:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadState = false;
                    // Search results build up page by page until the search text changes; the text
                    // watcher then clears searchList.
                    searchList.addAll((List<Goods>) msg.obj);
                    if (searchAdapter == null) {
                        searchAdapter = new GoodsAdapter(ShopShowActivity.this, searchList, type2);
                        searchListView.setAdapter(searchAdapter);
                    } else {
                        searchAdapter.notifyDataSetChanged();
                    }

                    break;
                case Constant.GET_COMMENT:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadState = false;
                    // Comments build up the same way; each switch to the comment tab requests and
                    // appends the next page.
                    commentList.addAll((List<Comment>) msg.obj);
                    if (commentAdapter == null) {
                        commentAdapter = new CommentAdapter(ShopShowActivity.this, commentList);
                        commentListView.setAdapter(commentAdapter);
                    } else {
                        commentAdapter.notifyDataSetChanged();
                    }
                    break;
                case Constant.GET_EVENT:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadState = false;
                    // Promotions are Goods items shown through their own adapter, but use the same
                    // append-then-notify pattern.
                    promotionList.addAll((List<Goods>) msg.obj);
                    if (promotionAdapter == null) {
                        promotionAdapter = new ShopPromotionAdapter(ShopShowActivity.this, promotionList, type2);
                        eventList.setAdapter(promotionAdapter);
                    } else {
                        promotionAdapter.notifyDataSetChanged();
                    }
                    break;
                // Adding to favorites never sets loadState, so this branch leaves it alone; after
                // the toast, control falls into default, which only breaks.
                case Constant.COLLECT_SUCCESS:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    MyUtil.toastShow(ShopShowActivity.this, "收藏成功");
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_show);

        // Wires up every view and listener and starts the first hot-goods load.
        init();

    }

    private void init() {
        // TAG is inherited from MyActivity and is used by the Log calls below, including those
        // made on worker threads.
        TAG = "ShopShowActivity";
        //获取从上级activity传过来的值
        type = getIntent().getIntExtra("type", 1);
        type2 = getIntent().getIntExtra("type2", 0);
        // shopId identifies the shop in every request below; iconText is the image URL given to
        // the image loader.
        shopId = getIntent().getStringExtra("shopId");
        iconText = getIntent().getStringExtra("shopIcon");
        Log.e(TAG, "shopId = " + shopId);

        icon = (ImageView) findViewById(R.id.icon_shop_show);
        shopAddr = (TextView) findViewById(R.id.addr_shop_show);
        shopName = (TextView) findViewById(R.id.name_shop_show);
        freight = (TextView) findViewById(R.id.freight_shop_show);
        freightFree = (TextView) findViewById(R.id.freight_free_shop_show);
        category = (RadioGroup) findViewById(R.id.radio_group_shop_show);
        searchListView = (ListView) findViewById(R.id.search_list_shop_show);
        hotList = (ListView) findViewById(R.id.hot_list_shop_show);
        commentListView = (ListView) findViewById(R.id.comment_list_shop_show);
        eventList = (ListView) findViewById(R.id.event_list_shop_show);
        addFavorites = (Button) findViewById(R.id.add_favorites_shop_show);
        call = (Button) findViewById(R.id.phone_shop_show);
        search = (Button) findViewById(R.id.search_shop_show);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar_shop_show);
        searchBar = (EditText) findViewById(R.id.searchbar_shop_show);
        settings = (Button) findViewById(R.id.settings_shop_show);
        back = (Button) findViewById(R.id.back_activity_shop_show);

        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);

        // Only the hot list starts visible; each loader method later shows its own list and hides
        // the other three.
        searchListView.setVisibility(View.INVISIBLE);
        commentListView.setVisibility(View.INVISIBLE);
        eventList.setVisibility(View.INVISIBLE);

        // An empty icon string skips loading and leaves the ImageView as it is laid out.
        if (!iconText.equals("")) {
            // All four listener callbacks are empty, so the outcome of the load does not affect
            // this screen.
            ImageLoader.getInstance().displayImage(iconText, icon, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

        // Each tab selection requests the next page of that list from its current cursor and
        // appends it. The search bar stays visible only on the hot-goods tab.
        category.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.hot_shop_show:
                        searchLayout.setVisibility(View.VISIBLE);
                        getHot();
                        break;
                    case R.id.comment_shop_show:
                        searchLayout.setVisibility(View.GONE);
                        getComment();
                        break;
                    case R.id.event_shop_show:
                        searchLayout.setVisibility(View.GONE);
                        getEvent();
                        break;
                    default:
                        break;
                }
            }
        });

        //实现上拉翻页的效果 滑到底部且当前不在加载时加载下一页
        hotList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Acts only once scrolling stops. For example, with 20 rows and the last visible
                // position at 19 the list is at its end, so the next hot page is requested unless
                // loadState shows one already loading.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (absListView.getLastVisiblePosition() == absListView.getCount() - 1 && !loadState) {
                        getHot();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dials the number from the last hot-goods reply, then records the dial on the
                // server in the background.
                MyUtil.Call(ShopShowActivity.this, phone);
                recordPhone();
            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // inputCheck shows its own toast and returns false for empty text, so search runs
                // only when the bar holds text.
                if (inputCheck()) {
                    if (searchBar.getText().equals("")) {
                        MyUtil.toastShow(ShopShowActivity.this, "请输入搜索词");
                    } else {
                        search();
                    }
                }
            }
        });

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit discards the shown results, so they never mix pages from two different
                // search terms.
                searchList.clear();
                if (searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }
                //搜索词变了，从第一页重新搜索
                searchTime = "";
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ShopShowActivity.this, ShopSettingsActivity.class));
            }
        });

        addFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty userId means nobody is logged in, so the login screen opens instead of
                // sending the request.
                if (app.userId.equals("")) {
                    startActivity(new Intent(ShopShowActivity.this, LoginActivity.class));
                } else {
                    addFavorites();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //type为1时显示加入收藏按钮
        if (type == 1) {
            addFavorites.setVisibility(View.VISIBLE);
        }
        //type为2时显示设置按钮
        if (type == 2) {
            settings.setVisibility(View.VISIBLE);
        }
        //如果是自己的店铺，则取消收藏按钮的显示
        if (shopId.equals(app.shopId)) {
            // Runs after the type checks, so for the user's own shop it hides the button even when
            // type is 1.
            addFavorites.setVisibility(View.INVISIBLE);
        }

        // The request starts before the dialog exists, but the handler runs on this same UI thread
        // and cannot process the reply until init returns, so dialog is assigned by the time a
        // branch dismisses it.
        getHot();
        dialog = ProgressDialog.show(this, null, null, false, true);
    }

    /**
     * Nothing is trimmed, so a term made only of spaces counts as input.
     */
    private boolean inputCheck() {

        if (searchBar.getText().toString().equals("")) {
            MyUtil.toastShow(this, "请输入搜索词");
            return false;
        } else {
            return true;
        }
    }

    /**
     * URL-encodes a form value as UTF-8; for example, "a b&c" becomes "a+b%26c", so spaces or
     * separators typed into the search bar do not split the query string. UTF-8 is a standard
     * charset, so the raw-value fallback is not expected to run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    //获取热门商品列表
    private void getHot() {
        // Sets the busy flag and switches to the hot list before the thread starts, so the scroll
        // listener cannot start a second request while this one runs.
        loadState = true;
        hotList.setVisibility(View.VISIBLE);
        searchListView.setVisibility(View.INVISIBLE);
        commentListView.setVisibility(View.INVISIBLE);
        eventList.setVisibility(View.INVISIBLE);

        new Thread() {
            @Override
            public void run() {
                // The current search-bar text is sent along with hotTime, which selects the page;
                // the EditText is read from the worker thread.
                String param = "proShopId=" + shopId + "&type=1&serachText=" + encodeParam(searchBar.getText().toString()) + "&serachDate=" + hotTime + "&userId=" + app.userId;
                String result = MyHttpClient.sPost(Constant.SHOP_PAGE, param);

                // An empty reply from sPost is reported as a connection failure.
                if (!result.equals("")) {
                    List<Goods> page = new ArrayList<Goods>();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "getHot = " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray goodsInfo = data.getJSONArray("goodsInfo");

                            // Shop details come with every page and overwrite the header fields
                            // each time. shopScore arrives as a string, for example "4.5", which
                            // becomes 4.5f for the rating bar. isMsg is written to the shared
                            // application object.
                            ratingText = Float.parseFloat(data.getString("shopScore"));
                            addrText = data.getString("shopAddress");
                            freightText = data.getString("shopFreight");
                            freeFreightText = data.getString("shopMinMoney");
                            shopNameText = data.getString("shopName");
                            app.isMsg = data.getInt("isMsg");
                            phone = data.getString("shopPhone");


                            if (goodsInfo.length() != 0) {
                                for (int i = 0; i < goodsInfo.length(); i++) {
                                    Goods goods = new Goods();
                                    goods.setShopId(shopId);
                                    goods.setGoodsId(goodsInfo.getJSONObject(i).getString("proId"));
                                    goods.setGoodsIcon(goodsInfo.getJSONObject(i).getString("proImg"));
                                    goods.setGoodsName(goodsInfo.getJSONObject(i).getString("proName"));
                                    goods.setStandard(goodsInfo.getJSONObject(i).getString("proSpbfName"));
                                    goods.setOldPrice(Double.parseDouble(goodsInfo.getJSONObject(i).getString("proMoney")));
                                    goods.setGoodsPrice(Double.parseDouble(goodsInfo.getJSONObject(i).getString("proDiscountPrice")));
                                    goods.setSold(goodsInfo.getJSONObject(i).getString("proSellNum"));
                                    // Freight and the free-freight threshold are shop-wide values
                                    // that are copied onto every item of the page.
                                    goods.setFreight(Double.parseDouble(data.getString("shopFreight")));
                                    goods.setFreightFree(Double.parseDouble((data.getString("shopMinMoney"))));
                                    page.add(goods);
                                }
                                // The cursor moves on only when the page had items, so after an
                                // empty page the next request repeats the same cursor.
                                hotTime = data.getString("lastTime");

                            }
                            // Sent even for an empty page, so the dialog still closes, loadState
                            // is cleared and the header is filled in.
                            handler.obtainMessage(Constant.SUCCESSFUL, page).sendToTarget();
                        } else {
                            info = jsonObject.getString("info");
                            handler.sendEmptyMessage(Constant.FAILED);
                        }
                    } catch (JSONException e) {
                        // A malformed reply or a missing key is reported the same way as a
                        // connection failure, which still clears the busy flag and the dialog.
                        e.printStackTrace();
                        info = "连接服务器失败";
                        handler.sendEmptyMessage(Constant.FAILED);
                    }
                } else {
                    info = "连接服务器失败";
                    handler.sendEmptyMessage(Constant.FAILED);
                }
            }
        }.start();

    }

    //获取评论
    private void getComment() {
        // Same show-one-hide-three step as getHot, here for the comment list.
        loadState = true;
        commentListView.setVisibility(View.VISIBLE);
        hotList.setVisibility(View.INVISIBLE);
        searchListView.setVisibility(View.INVISIBLE);
        eventList.setVisibility(View.INVISIBLE);
        new Thread() {
            @Override
            public void run() {
                // btnType=1 asks the shared endpoint for comments; getEvent uses the same endpoint
                // with btnType=2.
                String param = "shopId=" + shopId + "&btnType=1" + "&serachDate=" + commentTime;
                String result = MyHttpClient.sPost(Constant.CHANGE_BTN_VALUE, param);
                if (!result.equals("")) {
                    List<Comment> page = new ArrayList<Comment>();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "getComment() = " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray assessInfo = data.getJSONArray("assessInfo");
                            // The comment cursor moves on only after a non-empty page, as with the
                            // hot list.
                            if (assessInfo.length() != 0) {
                                for (int i = 0; i < assessInfo.length(); i++) {
                                    Comment comment = new Comment();
                                    comment.setContent(assessInfo.getJSONObject(i).getString("assessContent"));
                                    comment.setTime(assessInfo.getJSONObject(i).getString("assessTime"));
                                    comment.setIcon(assessInfo.getJSONObject(i).getString("assessImg"));
                                    comment.setGoodsName(assessInfo.getJSONObject(i).getString("assessTitle"));
                                    comment.setUserName(assessInfo.getJSONObject(i).getString("assessName"));
                                    page.add(comment);
                                }
                                commentTime = data.getString("lastTime");
                            }

                            // An empty page still reaches the handler, which dismisses the dialog
                            // and clears loadState.
                            handler.obtainMessage(Constant.GET_COMMENT, page).sendToTarget();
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

    //获取促销信息
    private void getEvent() {
        loadState = true;
        eventList.setVisibility(View.VISIBLE);
        hotList.setVisibility(View.INVISIBLE);
        searchListView.setVisibility(View.INVISIBLE);
        commentListView.setVisibility(View.INVISIBLE);

        new Thread() {
            @Override
            public void run() {
                // btnType=2 asks the same endpoint as getComment for promotions, paged by
                // eventTime.
                String param = "shopId=" + shopId + "&btnType=2" + "&serachDate=" + eventTime;
                String result = MyHttpClient.sPost(Constant.CHANGE_BTN_VALUE, param);
                if (!result.equals("")) {
                    List<Goods> page = new ArrayList<Goods>();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "getEvent() = " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray actionInfo = data.getJSONArray("actionInfo");
                            if (actionInfo.length() != 0) {
                                for (int i = 0; i < actionInfo.length(); i++) {
                                    Goods goods = new Goods();
                                    // Promotions reuse Goods with only name, id, image, price and
                                    // shop id set; this code leaves the other fields unset.
                                    goods.setGoodsName(actionInfo.getJSONObject(i).getString("actionName"));
                                    goods.setGoodsId(actionInfo.getJSONObject(i).getString("actionId"));
                                    goods.setGoodsIcon(actionInfo.getJSONObject(i).getString("actionImg"));
                                    goods.setGoodsPrice(Double.parseDouble(actionInfo.getJSONObject(i).getString("actionPrice")));
                                    goods.setShopId(shopId);

                                    page.add(goods);
                                }
                                eventTime = data.getString("lastTime");
                            }

                            handler.obtainMessage(Constant.GET_EVENT, page).sendToTarget();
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

    //搜索
    private void search() {
        loadState = true;
        // Shows the search list in place of whichever list was visible.
        searchListView.setVisibility(View.VISIBLE);
        hotList.setVisibility(View.INVISIBLE);
        commentListView.setVisibility(View.INVISIBLE);
        eventList.setVisibility(View.INVISIBLE);

        new Thread() {
            @Override
            public void run() {
                // searchTime continues the current search's pages until the text watcher sets it
                // back to empty.
                String param = "&productShopId=" + shopId + "&serachText=" + encodeParam(searchBar.getText().toString()) + "&serachDate=" + searchTime;
                String result = MyHttpClient.sPost(Constant.SEARCH_PRODUCT, param);
                if (!result.equals("")) {
                    List<Goods> page = new ArrayList<Goods>();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "getSearch = " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray goodsInfo = data.getJSONArray("goodsInfo");

                            if (goodsInfo.length() != 0) {
                                // Search items get the same product fields as hot goods but no
                                // freight values.
                                for (int i = 0; i < goodsInfo.length(); i++) {
                                    Goods goods = new Goods();
                                    goods.setShopId(shopId);
                                    goods.setGoodsId(goodsInfo.getJSONObject(i).getString("proId"));
                                    goods.setGoodsIcon(goodsInfo.getJSONObject(i).getString("proImg"));
                                    goods.setGoodsName(goodsInfo.getJSONObject(i).getString("proName"));
                                    goods.setStandard(goodsInfo.getJSONObject(i).getString("proSpbfName"));
                                    goods.setOldPrice(Double.parseDouble(goodsInfo.getJSONObject(i).getString("proMoney")));
                                    goods.setGoodsPrice(Double.parseDouble(goodsInfo.getJSONObject(i).getString("proDiscountPrice")));
                                    goods.setSold(goodsInfo.getJSONObject(i).getString("proSellNum"));
                                    page.add(goods);
                                }
                                searchTime = data.getString("lastTime");
                            }
                            handler.obtainMessage(Constant.SEARCH, page).sendToTarget();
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

    //添加收藏
    private void addFavorites() {

        // Either the COLLECT_SUCCESS or the FAILED branch dismisses this dialog.
        dialog = ProgressDialog.show(this, null, "正在添加收藏", false, true);
        new Thread() {
            @Override
            public void run() {
                // addCollectId carries this shop's id, so the shop itself is what the user
                // collects.
                String param = "&userId=" + app.userId + "&addCollectId=" + shopId;
                String result = MyHttpClient.sPost(Constant.ADD_COLLECTION, param);
                if (!result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "addFavorites() = " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            handler.sendEmptyMessage(Constant.COLLECT_SUCCESS);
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
     * Reports a dial to the server. The outcome is only logged, except that an empty reply shows
     * the connection-failure toast through FAILED.
     */
    private void recordPhone() {
        new Thread() {
            @Override
            public void run() {
                // type=1 and phoneNum record which number was dialled from this screen for the
                // current user and shop.
                String param = "&userId=" + app.userId + "&shopId=" + shopId + "&type=1&phoneNum=" + phone;
                String result = MyHttpClient.sPost(Constant.SAVE_PHONE_RECORD, param);
                if (!result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "recordPhone() = " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            Log.e(TAG, "recordPhone successful");
                        } else {
                            info = jsonObject.getString("info");
                            Log.e(TAG, "recordPhone failed");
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a returning activity reports RESULT_OK, the hot list is rebuilt from its first
        // page. The list and the cursor are cleared together, so getHot starts over instead of
        // appending after the old pages.
        if (resultCode == RESULT_OK) {
            goodsList.clear();
            // The adapter may still be null if no hot page has arrived yet, so it is notified only
            // if it exists.
            if (goodsAdapter != null) {
                goodsAdapter.notifyDataSetChanged();
            }
            hotTime = "";
            getHot();
        }
    }
}
