/*
 * Holds the server address, the endpoint URLs built from it, two user-facing failure texts and the
 * integer codes that handlers switch on as Message.what. SERVICE_ADDRESS is read once from the
 * system property "nearmyhome.server", with a built-in fallback. Every URL below concatenates that
 * value when the class is initialized, so setting the property after Constant is first used
 * changes none of them. Screens post form data to these URLs on worker threads and report back
 * with one of the codes: AddCommentActivity, for example, posts to SAVE_EVALUATION and answers
 * with SUCCESSFUL or FAILED.
 */
package com.britevio.nearmyhome;

public class Constant {

    //服务器地址
    public static final String SERVICE_ADDRESS = System.getProperty("nearmyhome.server", "203.0.113.10");
    //登陆地址
    public static final String LOGIN_URL = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/login.htm";
    //注册地址
    public static final String REGISTER_BUYER_URL = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/buyerRegister.htm";
    // 卖家注册
    public static final String REGISTER_SALER_URL = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/salerRegister.htm";
    /**
     * Same host-plus-path pattern. This is the only path here under the main/ directory.
     */
    public static final String MAIN = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/main/index.htm";
    //商家申请
    public static final String SALER_APPLY = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/salerApply.htm";
    //修改个人资料
    public static final String UPDATE_USER = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/updateUser.htm";
    //修改密码
    public static final String UPDATE_PASS = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/updatePass.htm";
    // 查看收藏和浏览记录
    public static final String COLLECTION = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/myCollection.htm";
    // 删除收藏和浏览
    public static final String DEL_OLD = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/del/delOld.htm";
    // 商品列表
    public static final String FIND_PRODUCT_LIST = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/product/findProductList.htm";
    // 我的订单
    public static final String MY_ORDER = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/myOrder.htm";
    // 我的评价
    public static final String EVALUATION = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/myEvaluation.htm";
    // 提交订单
    public static final String SUBMIT_ORDER = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/order/submitOrder.htm";
    /**
     * Sits under order/ next to SUBMIT_ORDER, while EDIT_ORDER below sits under msg/. Keep each
     * path exactly as the server expects it, because none of them is derived from another.
     */
    public static final String DEL_ORDER = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/order/delOrder.htm";
    // 修改订单
    public static final String EDIT_ORDER = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/msg/editOrder.htm";
    // 查询销量
    public static final String SOLD_PRODUCT = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/shop/soldProduct.htm";
    // 查询订单消息记录
    public static final String ORDER_LOGS = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/msg/orderLogs.htm";
    // 保存评价
    public static final String SAVE_EVALUATION = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/order/saveEvaluaction.htm";
    // 保存经度和纬度
    public static final String SAVE_LONLAT = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/shop/saveLonLat.htm";
    // 商家中心
    public static final String SHOP_MANAGEMENT = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/shop/shopManage.htm";
    // 更新商家信息
    public static final String UPDATE_SHOP = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/shop/updateShop.htm";
    // 产品规格
    public static final String FIND_FORMAT_LIST = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/format/findFormatList.htm";
    // 查询新订单
    public static final String FIND_NEW_ORDER_LIST = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/order/findNewOrderList.htm";
    /**
     * Pairs with FIND_NEW_ORDER_LIST above. The two paths differ only in the DetailList suffix.
     */
    public static final String FIND_NEW_ORDER_DETAILS_LIST = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/order/findNewOrderDetailList.htm";
    // 发送经度和纬度
    public static final String SEND_GPS = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/default/sendGPSAddr.htm";
    // 查询商家信息
    public static final String FIND_SHOP_INFO = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/vip/findShopInfo.htm";
    // 查询商家页面店铺信息
    public static final String SHOP_PAGE = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/shop/shopPage.htm";
    // 促销的单个商品
    public static final String PROMOTION_ONE = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/promotion/promotionOne.htm";
    // 搜索商品
    public static final String SEARCH_PRODUCT = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/shop/serachProduct.htm";
    // 删除信息
    public static final String DEL_MSG = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/msg/delMsg.htm";
    // 供应商列表
    public static final String SUPPLIERS_LIST = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/suppliers/suppliersList.htm";
    // 供应商单个商品信息
    public static final String SUPPLIERS_ONE = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/suppliers/suppliersOne.htm";
    // 收藏商品
    public static final String ADD_COLLECTION = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/user/addCollection.htm";
    // 提交预约订单
    public static final String ADD_SER_ORDER = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/order/addSerOrder.htm";
    // 添加商品
    public static final String ADD_PRODUCT = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/product/addProduct.htm";
    // 提交活动信息
    public static final String ADD_ACTIVITY = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/shop/addActivity.htm";
    // 保存电话记录
    public static final String SAVE_PHONE_RECORD = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/default/savePhoneRecord.htm";
    // 付款
    public static final String PAY_ORDER = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/order/payOrder.htm";
    // 添加服务
    public static final String ADD_SERVICE = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/service/addService.htm";
    // 单个服务商信息
    public static final String SERVICE_ONE = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/service/serviceOne.htm";
    // 修改服务
    public static final String UPDATE_SERVICE = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/ser/updateService.htm";
    /**
     * This URL and the next both sit under the shop/ directory, like SOLD_PRODUCT and SHOP_PAGE.
     */
    public static final String CHANGE_BTN_VALUE = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/shop/changeBtnValue.htm";
    public static final String UPDATE_PRO_SOLD = "http://" + Constant.SERVICE_ADDRESS + "/nearhome/interface/shop/updateProSold.htm";
    /**
     * Text shown to the user, not a URL. TIMEOUT is what AddCommentActivity displays when its POST
     * comes back as an empty string.
     */
    public static final String PAY_FAILED = "提交失败";
    public static final String TIMEOUT = "连接服务器失败";
    /**
     * The codes run from 1001 upward in steps of one. Give a new code a fresh value: a duplicate
     * either makes two cases indistinguishable at runtime or fails to compile when both appear in
     * one switch.
     */
    public static final int LOGIN_SUCCESS = 1001;
    public static final int LOGIN_FAILED = 1002;
    public static final int REGISTER_SUCCESS = 1003;
    public static final int REGISTER_FAILED = 1004;
    /**
     * Generic result codes. AddCommentActivity's handler dismisses its dialog on both, then either
     * closes the screen (SUCCESSFUL) or shows an error (FAILED).
     */
    public static final int SUCCESSFUL = 1005;
    public static final int FAILED = 1006;
    public static final int UPDATE_UI = 1007;
    public static final int SEARCH = 1008;
    public static final int GET_COMMENT = 1009;
    public static final int GET_EVENT = 1010;
    public static final int COLLECT_SUCCESS = 1011;
    public static final int LOCATION_SUCCESS = 1012;
    public static final int GET_STANDARD = 1013;
    public static final int GET_GOODS_NAME = 1014;
    public static final int SELECT_IMAGE = 1015;
    public static final int DELETE_SUCCESS = 1016;
    public static final int UPDATE_MY = 1017;
    public static final int NO_MORE_DATA = 1018;
    /**
     * The highest code in use is 1019, so the next free value is 1020.
     */
    public static final int SUBMIT_SUCCESSFUL = 1019;
}
