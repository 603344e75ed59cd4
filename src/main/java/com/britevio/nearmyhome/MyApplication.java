/*
 * Process-wide application object. It holds mutable session state as public fields (login flag,
 * user, shop and service identity, location, goods lists and several carts), and activities read
 * and write these directly through MyActivity.app. Fields start as empty strings, empty
 * collections, -1 or false, so readers never see null before a value is assigned. onCreate
 * configures the shared ImageLoader singleton once per process, and any later displayImage call,
 * such as the one in AddCommentActivity, depends on that.
 */
package com.britevio.nearmyhome;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.entity.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application {

    public int cardType;
    public int isMsg;
    public int screenWidth;
    public int screenHeight;

    // 商家产品信息
    public List<Goods> goodsList = new ArrayList<Goods>();
    public List<Services> servicesList = new ArrayList<Services>();
    public List<Goods> updateGoodsList = new ArrayList<Goods>();
    //权重表
    public Map<String, Double> sameShopMap = new HashMap<String, Double>();
    //购物车
    public Map<String, Goods> cartMap = new HashMap<String, Goods>();
    // VIP购物车
    public Map<String, Goods> vipCartMap = new HashMap<String, Goods>();
    // 供应商购物车
    public Map<String, Goods> supplierCartMap = new HashMap<String, Goods>();
    // 商家页面促销
    public Map<String, Goods> shopPromptionMap = new HashMap<String, Goods>();
    //广告地址
    public String ADUrl = "";
    //用户头像
    public String userIcon = "";
    //用户id
    public String userId = "";
    //用户地址
    public String addr = "";
    //用户名字
    public String userName = "";
    public String userRealname = "";
    //用户密码
    public String passwrod = "";
    //公司名称
    public String companyName = "";
    //经度
    public String longitude = "106.537707";
    //纬度
    public String latitude = "29.583701";

    public String phone = "";
    //商家id
    public String shopId = "";
    //商家名称
    public String shopName = "";

    public String serviceId = "";
    public String serviceName = "";
    //银行卡号
    public String cardNum = "";
    //用户的类型
    public int userType = -1;
    //登陆状态
    public boolean loginState = false;

    @Override
    public void onCreate() {
        super.onCreate();
        //ImageLoader 配置
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(100))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // The memory cache is capped at 16 * 1024 * 1024 = 16,777,216 bytes. Once full, it evicts
        // the least frequently used bitmaps.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCache(new UsingFreqLimitedMemoryCache(16 * 1024 * 1024)).defaultDisplayImageOptions(displayImageOptions)
                .build();

        // Must run before any ImageLoader.getInstance().displayImage call. Application.onCreate
        // runs before any activity is created, which guarantees that order.
        ImageLoader.getInstance().init(config);

    }

}
