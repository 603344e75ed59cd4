/*
 * Exercises the shop owner's and visitor's flows: shop page, search, favourites, cart, goods and
 * promotion editing, and sales history. Each test drives real screens and checks their texts,
 * toasts, started intents and the server's stored data. The @Before method builds one shared shop,
 * with a paid and reviewed order and a promotion, through direct endpoint calls. Screen helpers
 * poll with waitFor until lists load, because the screens fill their adapters from server
 * responses. Tests that need their own state register a fresh seller with a unique name and leave
 * the shared shop untouched.
 */
package com.britevio.nearmyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.britevio.nearmyhome.activity.AddGoodsActivity;
import com.britevio.nearmyhome.activity.AddShopEventActivity;
import com.britevio.nearmyhome.activity.CartActivity;
import com.britevio.nearmyhome.activity.GoodsBigImageActivity;
import com.britevio.nearmyhome.activity.GoodsEditActivity;
import com.britevio.nearmyhome.activity.LoginActivity;
import com.britevio.nearmyhome.activity.MainActivity;
import com.britevio.nearmyhome.activity.PromotionsGoodsDetails;
import com.britevio.nearmyhome.activity.RestockActivity;
import com.britevio.nearmyhome.activity.SalesHistroyActivity;
import com.britevio.nearmyhome.activity.ShopEditActivity;
import com.britevio.nearmyhome.activity.ShopEventActivity;
import com.britevio.nearmyhome.activity.ShopSettingsActivity;
import com.britevio.nearmyhome.activity.ShopShowActivity;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shop, goods and promotion jobs, driven through the app's screens against the server stand-in. */
public class ShopJobsTest extends AppTest {

    /**
     * PW is the password for every account created here. HERE and FAR are longitudes 0.02 degrees
     * apart, both used with the app's own latitude, so a FAR shop needs relocating before it sits
     * at the device position.
     */
    static final String PW = "123456", HERE = "106.537707", FAR = "106.557707";
    /** The shop "甲的店" of s4a (phone, address, freight 5 from 30): 10 biscuits, 香蕉 and 苹果, all sold, a review and a promotion. */
    static String[] seed;
    /**
     * Id of the 水果礼包 promotion created in seed(); two tests look it up by this id.
     */
    static String promotionId;

    /**
     * Runs before each test but does its work once, because seed stays set for the rest of the
     * class. Every test that reads seed or promotionId depends on this one-time order, review and
     * promotion.
     */
    @Before
    public void seed() throws Exception {
        if (seed != null) return;
        // Ten biscuits at 5 with no promotion price, 香蕉 at 6.5, and 苹果 at 12 with promotion price
        // 10. That is twelve goods, so a ten-row first page leaves two for the next page.
        String[] goods = new String[12];
        for (int i = 0; i < 10; i++) goods[i] = "饼干" + i + "|5|0";
        goods[10] = "香蕉|6.5|0";
        goods[11] = "苹果|12|10";
        seed = seller("s4a", "甲的店", FAR, goods);
        // Gives the owner an address and phone, which the shop page shows and the call test dials.
        call(Constant.UPDATE_USER, "userId=" + seed[0] + "&addr=解放碑1号&name=甲&phone=02388886666");
        // Sets freight 5 with free delivery from 30, which the shop page and the cart test both
        // check.
        call(Constant.UPDATE_SHOP, "userId=" + seed[0] + "&bussId=" + seed[1] + "&bussType=1&newName="
                + URLEncoder.encode("甲的店", "UTF-8") + "&delivery=5&freePrice=30");
        String apple = goodsId(seed[1], "苹果"), banana = goodsId(seed[1], "香蕉");
        // Builds the comma-separated lists for one order: one of each biscuit, then 香蕉 ×1 and 苹果
        // ×2. Each loop pass leaves a trailing comma, so appending banana and apple yields twelve
        // entries in each list.
        String ids = "", nums = "", ones = "";
        for (int i = 0; i < 10; i++) {
            ids += goodsId(seed[1], "饼干" + i) + ",";
            nums += "1,";
            ones += "1,";
        }
        registerBuyer("s4buyer", PW);
        String buyer = loginId("s4buyer");
        // Orders 苹果 twice and everything else once, so 苹果 (sold 2) is the row the tests expect
        // first and the others show 已售：1.
        String no = call(Constant.SUBMIT_ORDER, "userId=" + buyer + "&types=" + ones + "1,1&goodsId=" + ids + banana + ","
                + apple + "&goodsNum=" + nums + "1,2&states=" + ones + "1,1&payType=2").getJSONObject("data").getString("orderId");
        call(Constant.PAY_ORDER, "orderId=0" + no + "&state=9");
        call(Constant.PAY_ORDER, "orderId=0" + no + "&state=10");
        // The review with score 4 becomes the shop's rating, checked on the shop page. Its orderId
        // is the shop id followed directly by the order number.
        call(Constant.SAVE_EVALUATION, "orderId=" + seed[1] + no + "&content=很新鲜&score=4&userId=" + buyer);
        // The bundle is 苹果 ×2 plus 香蕉 ×1 for 25. At original prices that is 2×12 + 6.5 = 30.5, the
        // figure the details test expects.
        promotionId = promotion(seed, apple + "," + banana, "2,1", "25", "水果礼包");
    }

    // ---- set-up through the server's endpoints ----

    static String loginId(String name) throws Exception {
        // Logs in with the MD5 of PW and returns only the user id.
        return call(Constant.LOGIN_URL, "userName=" + name + "&password=" + MyUtil.MD5Encode(PW))
                .getJSONObject("data").getString("userId");
    }

    /** A seller with a shop at the given longitude and goods ("name|price|promotion price"); returns {userId, shopId}. */
    static String[] seller(String name, String shop, String lon, String... goods) throws Exception {
        // The shop is placed at the shared app latitude, so only the longitude argument decides
        // its distance.
        registerSeller(name, PW, shop, "", lon, app().latitude);
        // A second login fetches the ids, since the register helper's result is not used here.
        JSONObject data = call(Constant.LOGIN_URL, "userName=" + name + "&password=" + MyUtil.MD5Encode(PW)).getJSONObject("data");
        String[] ids = {data.getString("userId"), data.getString("shopId")};
        for (String item : goods) {
            // split takes a regex, so the pipe must be escaped. Each field maps in order to name,
            // original price and promotion price.
            String[] fields = item.split("\\|");
            Map<String, String> form = new HashMap<>();
            form.put("userId", ids[0]);
            form.put("shopId", ids[1]);
            form.put("goodsName", fields[0]);
            form.put("oldPrice", fields[1]);
            form.put("hotPrice", fields[2]);
            Map<String, File> img = new HashMap<>();
            img.put("goodsImg", Gallery.IMAGE);
            // Posts each goods as multipart with the same image file. No stock is set, so goods
            // exist but have no sales.
            MyHttpClient.post(Constant.ADD_PRODUCT, form, img);
        }
        return ids;
    }

    /**
     * Searches the shop's goods by name and returns the whole goodsInfo array. An empty word
     * matches every goods, which the delete test uses to count what is left on the server.
     */
    static JSONArray goods(String shop, String word) throws Exception {
        return call(Constant.SHOP_PAGE, "proShopId=" + shop + "&type=1&serachText=" + URLEncoder.encode(word, "UTF-8")
                + "&serachDate=&userId=").getJSONObject("data").getJSONArray("goodsInfo");
    }

    /**
     * Takes the first match only, so the name must pick out the intended goods.
     */
    static String goodsId(String shop, String name) throws Exception {
        return goods(shop, name).getJSONObject(0).getString("proId");
    }

    static JSONArray promotions(String shop) throws Exception {
        return call(Constant.CHANGE_BTN_VALUE, "shopId=" + shop + "&btnType=2&serachDate=")
                .getJSONObject("data").getJSONArray("actionInfo");
    }

    static String promotion(String[] owner, String ids, String nums, String price, String name) throws Exception {
        call(Constant.ADD_ACTIVITY, "userId=" + owner[0] + "&shopId=" + owner[1] + "&goodsId=" + ids + "&goodsNum=" + nums
                + "&actionPrice=" + price + "&actionName=" + name);
        // Returns the first actionId in the shop's list. In each shop here this is the only
        // promotion, so it is the one just added.
        return promotions(owner[1]).getJSONObject(0).getString("actionId");
    }

    // ---- screens ----

    /** The shop page as a Near-tab row (ShopAdapter) opens it. */
    static ShopShowActivity visit(String shop) {
        // An empty shopIcon and no type extras give the visitor's view of the shop.
        return open(ShopShowActivity.class, new Intent().putExtra("shopId", shop).putExtra("shopIcon", ""));
    }

    /** The logged-in seller's shop page as MyFragment opens it. */
    static ShopShowActivity ownShop() {
        // type 2 and type2 1 are the extras that open the page in owner mode, with the delete
        // buttons and the edit-for-result row click.
        return open(ShopShowActivity.class, new Intent().putExtra("type", 2).putExtra("type2", 1)
                .putExtra("shopId", app().shopId).putExtra("shopIcon", app().userIcon));
    }

    /** The row of the list that shows the given text in the given view, once loaded. */
    static View row(Activity screen, int list, int textId, String text) {
        // found is a one-element array so the polling lambda can hand back the row it located.
        // Each pass builds rows fresh with getView and a null convertView, so the returned row is
        // not attached to the list.
        ListView l = screen.findViewById(list);
        View[] found = new View[1];
        waitFor(text + " in list", () -> {
            for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
                View r = l.getAdapter().getView(i, null, l);
                if (text(r, textId).equals(text)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Waits until the adapter holds exactly count rows. For example, 10 waits for the first page
     * and 12 for the page after scrolling.
     */
    static ListView rows(Activity screen, int list, int count) {
        ListView l = screen.findViewById(list);
        waitFor(count + " rows", () -> l.getAdapter() != null && l.getAdapter().getCount() == count);
        return l;
    }

    static void check(Activity screen, int id) {
        ((RadioButton) screen.findViewById(id)).setChecked(true);
    }

    /**
     * Accepts the most recently shown dialog, so it must follow the click that opened it.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Consumes the next started intent, so repeated calls check intents in start order. The intent
     * is returned for opening the target screen.
     */
    static Intent started(Activity screen, Class<?> expected) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Scrolls the list to its end as the user does, which makes the screen load the next page. */
    static void scrollToEnd(ListView l) {
        // Selecting the last row and populating the shadow's children puts the list at its end.
        // The idle scroll state (0) then triggers the screen's load-more check.
        l.setSelection(l.getCount() - 1);
        shadowOf(l).populateItems();
        shadowOf(l).getOnScrollListener().onScrollStateChanged(l, 0);
    }

    // ---- jobs ----

    @Test
    public void shopPageFromNearTabShowsHotGoodsAndPagesAtTheEnd() {
        // Reaches the shop as a user does, from the Near tab row. It then checks the first page of
        // ten, the seeded prices, the rating of 4, the address, the freight texts, and the two
        // remaining goods after paging.
        MainActivity main = tab(R.id.near_my_home);
        row(main, R.id.list_near_shop_fragment_near, R.id.shop_name_item_shop_list, "甲的店").performClick();
        ShopShowActivity shop = open(ShopShowActivity.class, started(main, ShopShowActivity.class));
        ListView hot = rows(shop, R.id.hot_list_shop_show, 10);
        View apple = row(hot, 0);
        assertEquals("苹果", text(apple, R.id.info_item_goods));
        assertEquals("已售：2", text(apple, R.id.sold_item_goods));
        assertEquals("原价：12.0元", text(apple, R.id.oldprice_item_goods));
        assertEquals("促销价：10.0元", text(apple, R.id.price_item_goods));
        assertEquals(4f, ((RatingBar) shop.findViewById(R.id.rating_bar_shop_show)).getRating(), 0);
        assertEquals("地址：解放碑1号", text(shop, R.id.addr_shop_show));
        assertEquals("运费5.0元", text(shop, R.id.freight_shop_show));
        assertEquals("满30.0元免运费", text(shop, R.id.freight_free_shop_show));
        scrollToEnd(hot);
        rows(shop, R.id.hot_list_shop_show, 12);
    }

    /**
     * The 评论 tab shows the one seeded review under the buyer's name. Tapping the promotion row
     * passes its id to the details screen.
     */
    @Test
    public void shopTabsShowReviewsAndPromotionsWhoseRowOpensDetails() {
        ShopShowActivity shop = visit(seed[1]);
        rows(shop, R.id.hot_list_shop_show, 10);
        check(shop, R.id.comment_shop_show);
        View review = row(rows(shop, R.id.comment_list_shop_show, 1), 0);
        assertEquals("很新鲜", text(review, R.id.comment_item_comment_histroy));
        assertEquals("s4buyer", text(review, R.id.user_name_item_comment_histroy));
        check(shop, R.id.event_shop_show);
        row(shop, R.id.event_list_shop_show, R.id.goods_name_item_promotion, "水果礼包").performClick();
        assertEquals(promotionId, started(shop, PromotionsGoodsDetails.class).getStringExtra("id"));
    }

    @Test
    public void searchShowsMatchingGoodsAndRefusesAnEmptyWord() {
        ShopShowActivity shop = visit(seed[1]);
        rows(shop, R.id.hot_list_shop_show, 10);
        click(shop, R.id.search_shop_show);
        assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
        type(shop, R.id.searchbar_shop_show, "香蕉");
        click(shop, R.id.search_shop_show);
        ListView found = rows(shop, R.id.search_list_shop_show, 1);
        assertEquals("香蕉", text(row(found, 0), R.id.info_item_goods));
        assertEquals(View.VISIBLE, found.getVisibility());
    }

    @Test
    public void favouriteAndCallTheShop() throws Exception {
        registerBuyer("s4fan", PW);
        login("s4fan", PW);
        ShopShowActivity shop = visit(seed[1]);
        rows(shop, R.id.hot_list_shop_show, 10);
        click(shop, R.id.add_favorites_shop_show);
        waitForToast("收藏成功");
        JSONArray favs = call(Constant.COLLECTION, "userId=" + app().userId + "&collectType=1&serachtTime=")
                .getJSONObject("data").getJSONArray("collection");
        assertEquals(seed[1], favs.getJSONObject(0).getString("shopId"));
        click(shop, R.id.phone_shop_show);
        Intent dial = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:02388886666", dial.getDataString());
        List<String[]> calls = ReflectionHelpers.getField(server, "calls");
        String user = app().userId;
        waitFor("call record", () -> calls.stream().anyMatch(c -> c[0].equals(user) && c[1].equals(seed[1])
                && c[3].equals("02388886666")));
    }

    @Test
    public void visitorGatesAndOwnGoodsWithoutCartButton() throws Exception {
        String[] own = seller("s4own", "乙的店", HERE, "面包|8|0");
        ShopShowActivity shop = visit(own[1]);
        rows(shop, R.id.hot_list_shop_show, 1);
        click(shop, R.id.add_favorites_shop_show);
        started(shop, LoginActivity.class);
        click(shop, R.id.phone_shop_show);
        assertEquals("号码未设置", ShadowToast.getTextOfLatestToast());
        login("s4own", PW);
        shop = visit(own[1]);
        View bread = row(rows(shop, R.id.hot_list_shop_show, 1), 0);
        assertEquals(View.INVISIBLE, bread.findViewById(R.id.add_cart_item_goods).getVisibility());
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.add_favorites_shop_show).getVisibility());
    }

    @Test
    public void goodsIconOpensTheBigPicture() throws Exception {
        ShopShowActivity shop = visit(seed[1]);
        row(rows(shop, R.id.hot_list_shop_show, 10), 0).findViewById(R.id.icon_item_goods).performClick();
        Intent big = started(shop, GoodsBigImageActivity.class);
        assertEquals(goods(seed[1], "苹果").getJSONObject(0).getString("proImg"), big.getStringExtra("icon"));
        GoodsBigImageActivity picture = open(GoodsBigImageActivity.class, big);
        ImageView image = picture.findViewById(R.id.big_image_activiy_goods_big_image);
        waitFor("the picture", () -> image.getDrawable() != null);
        click(picture, R.id.close_activity_goods_big_image);
        assertTrue(picture.isFinishing());
    }

    @Test
    public void addToCartKeepsTheShopsFreightRules() throws Exception {
        registerBuyer("s4cart", PW);
        login("s4cart", PW);
        ShopShowActivity shop = visit(seed[1]);
        row(rows(shop, R.id.hot_list_shop_show, 10), 0).findViewById(R.id.add_cart_item_goods).performClick();
        assertEquals("苹果已添加至购物车", ShadowToast.getTextOfLatestToast());
        CartActivity cart = open(CartActivity.class, new Intent());
        assertEquals("运费：5.0", text(cart, R.id.total_freight_cart));
        assertEquals("总计（元）：15.0", text(cart, R.id.total_cart));
    }

    @Test
    public void ownerReachesShopSettingsWhoseButtonsOpenTheirScreens() {
        login("s4a", PW);
        MainActivity main = tab(R.id.my);
        click(main, R.id.shop_settings_activity_my);
        ShopShowActivity shop = open(ShopShowActivity.class, started(main, ShopShowActivity.class));
        click(shop, R.id.settings_shop_show);
        ShopSettingsActivity settings = open(ShopSettingsActivity.class, started(shop, ShopSettingsActivity.class));
        int[] buttons = {R.id.restock_shop_managerment, R.id.add_goods_shop_managerment, R.id.add_events_shop_managerment,
                R.id.shop_settings_shop_managerment, R.id.sales_history_shop_managerment};
        Class<?>[] screens = {RestockActivity.class, AddGoodsActivity.class, ShopEventActivity.class,
                ShopEditActivity.class, SalesHistroyActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(settings, buttons[i]);
            started(settings, screens[i]);
        }
        click(settings, R.id.back_shop_managerment);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void editShopAndRelocateItToTheDevice() throws Exception {
        seller("s4edit", "丙的店", FAR);
        login("s4edit", PW);
        ShopEditActivity edit = open(ShopEditActivity.class, new Intent());
        click(edit, R.id.location_activity_shop_edit);
        confirm();
        waitForToast("商品位置更新成功");
        refused(edit, "请输入店铺名", R.id.edit_shopName_activity_shop_edit, "丙的新店");
        refused(edit, "请输入运费", R.id.edit_freight_activity_shop_edit, "8");
        refused(edit, "请输入免运费金额", R.id.edit_free_freight_activity_shop_edit, "50");
        click(edit, R.id.ok_activity_shop_edit);
        waitForToast("修改成功");
        assertTrue(edit.isFinishing());
        ShopShowActivity shop = ownShop();
        rows(shop, R.id.hot_list_shop_show, 0);
        assertEquals("丙的新店", text(shop, R.id.name_shop_show));
        assertEquals("运费8.0元", text(shop, R.id.freight_shop_show));
        assertEquals("满50.0元免运费", text(shop, R.id.freight_free_shop_show));
        View near = row(tab(R.id.near_my_home), R.id.list_near_shop_fragment_near, R.id.shop_name_item_shop_list, "丙的新店");
        assertEquals("0m", text(near, R.id.distance_item_shop_list));
    }

    /** Saving with the field still empty shows its toast; then the field is filled. */
    static void refused(ShopEditActivity edit, String toast, int field, String value) {
        // The save is refused because this field is the first empty one. Filling it moves the next
        // save on to the following field.
        click(edit, R.id.ok_activity_shop_edit);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        type(edit, field, value);
    }

    @Test
    public void addGoodsFromTheCatalogue() throws Exception {
        String[] own = seller("s4add", "丁的店", HERE);
        login("s4add", PW);
        AddGoodsActivity add = open(AddGoodsActivity.class, new Intent());
        click(add, R.id.icon_bar_activity_add_goods);
        confirm();
        answerPick(add);
        type(add, R.id.goods_name_add_goods, "可乐");
        click(add, R.id.search_add_goods);
        // null accepts any pop-up. The next call passes the current one, so it waits for the size
        // pop-up to replace it.
        pick(null, "可乐");
        pick(latestPopup(), "330ml 罐装");
        assertEquals("3.0", text(add, R.id.old_price_add_goods));
        type(add, R.id.promotions_price_add_goods, "3");
        click(add, R.id.add_goods_add_goods);
        assertEquals("促销价必须小于原价", ShadowToast.getTextOfLatestToast());
        type(add, R.id.promotions_price_add_goods, "2.5");
        ((CheckBox) add.findViewById(R.id.promotions_select_add_goods)).setChecked(true);
        click(add, R.id.add_goods_add_goods);
        waitForToast("添加成功");
        View cola = row(rows(visit(own[1]), R.id.hot_list_shop_show, 1), 0);
        assertEquals("可乐", text(cola, R.id.info_item_goods));
        assertEquals("原价：3.0元", text(cola, R.id.oldprice_item_goods));
        assertEquals("促销价：2.5元", text(cola, R.id.price_item_goods));
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Waits for a pop-up newer than the given one and taps its row with the given text. */
    static void pick(PopupWindow before, String text) {
        // Comparing with before keeps the search from tapping the pop-up already seen.
        waitFor("pop-up", () -> latestPopup() != null && latestPopup() != before);
        ListView l = latestPopup().getContentView().findViewById(R.id.list_item_popwindow);
        // Each row is a bare TextView. Every row whose text matches is clicked.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View r = row(l, i);
            if (((TextView) r).getText().toString().equals(text)) l.performItemClick(r, i, i);
        }
    }

    @Test
    public void editGoodsPriceShowsOnTheShopPage() throws Exception {
        seller("s4price", "戊的店", HERE, "牛奶|6|0");
        login("s4price", PW);
        ShopShowActivity shop = ownShop();
        row(rows(shop, R.id.hot_list_shop_show, 1), 0).performClick();
        // Owner mode starts the editor for a result, and the same request intent is later used to
        // deliver that result.
        Intent request = shadowOf(shop).getNextStartedActivityForResult().intent;
        GoodsEditActivity edit = open(GoodsEditActivity.class, request);
        assertEquals("6.0", text(edit, R.id.old_price_activity_goods_edit));
        type(edit, R.id.old_price_activity_goods_edit, "8");
        ((CheckBox) edit.findViewById(R.id.checkBox_activity_goods_edit)).setChecked(true);
        type(edit, R.id.promotion_price_activity_goods_edit, "7");
        click(edit, R.id.submit_activity_goods_edit);
        waitForToast("修改成功");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(shop).receiveResult(request, Activity.RESULT_OK, null);
        View milk = row(shop, R.id.hot_list_shop_show, R.id.oldprice_item_goods, "原价：8.0元");
        assertEquals("促销价：7.0元", text(milk, R.id.price_item_goods));
    }

    @Test
    public void deleteGoodsLeavesTheListAndTheServer() throws Exception {
        String[] own = seller("s4del", "己的店", HERE, "酸奶|5|0", "豆浆|3|0");
        login("s4del", PW);
        ShopShowActivity shop = ownShop();
        ListView hot = rows(shop, R.id.hot_list_shop_show, 2);
        row(hot, 0).findViewById(R.id.delete_item_goods).performClick();
        assertEquals("是否删除豆浆?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm();
        waitForToast("删除成功");
        assertEquals(1, hot.getAdapter().getCount());
        assertEquals("酸奶", text(row(hot, 0), R.id.info_item_goods));
        assertEquals(1, goods(own[1], "").length());
    }

    @Test
    public void composeAndPublishAPromotion() throws Exception {
        String[] own = seller("s4event", "庚的店", HERE, "苹果汁|10|0", "橙汁|8|0", "可乐|3|0");
        login("s4event", PW);
        ShopEventActivity event = open(ShopEventActivity.class, new Intent());
        rows(event, R.id.list_activity_shop_event, 3);
        type(event, R.id.search_bar_activity_shop_event, "汁");
        click(event, R.id.search_activity_shop_event);
        ListView found = rows(event, R.id.list_activity_shop_event, 2);
        for (int i = 0; i < 2; i++) ((CheckBox) row(found, i).findViewById(R.id.checkBox_item_goods)).setChecked(true);
        click(event, R.id.preview_shop_event);
        Intent request = shadowOf(event).getNextStartedActivityForResult().intent;
        AddShopEventActivity add = open(AddShopEventActivity.class, request);
        assertEquals("18.0", text(add, R.id.total_price_shop_events));
        type(add, R.id.event_name_activity_add_shop_events, "果汁双拼");
        type(add, R.id.event_price_shop_event, "18");
        click(add, R.id.add_events_shop_events);
        assertEquals("活动价必须小于原价", ShadowToast.getTextOfLatestToast());
        type(add, R.id.event_price_shop_event, "15");
        click(add, R.id.add_events_shop_events);
        waitForToast("添加成功");
        shadowOf(event).receiveResult(request, shadowOf(add).getResultCode(), null);
        assertTrue(event.isFinishing());
        ShopShowActivity shop = visit(own[1]);
        rows(shop, R.id.hot_list_shop_show, 3);
        check(shop, R.id.event_shop_show);
        row(shop, R.id.event_list_shop_show, R.id.goods_name_item_promotion, "果汁双拼");
        row(tab(R.id.promotions), R.id.list_fragment_promotions, R.id.goods_name_item_promotion, "果汁双拼");
    }

    @Test
    public void deleteAPromotion() throws Exception {
        String[] own = seller("s4undo", "辛的店", HERE, "面条|4|0");
        String id = promotion(own, goodsId(own[1], "面条"), "3", "10", "面条三包");
        login("s4undo", PW);
        ShopShowActivity shop = ownShop();
        rows(shop, R.id.hot_list_shop_show, 1);
        check(shop, R.id.event_shop_show);
        ListView list = rows(shop, R.id.event_list_shop_show, 1);
        row(list, 0).findViewById(R.id.delete_item_promotion).performClick();
        confirm();
        waitForToast("删除成功");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, promotions(own[1]).length());
        assertFalse(call(Constant.PROMOTION_ONE, "promotionId=" + id).getBoolean("success"));
    }

    @Test
    public void promotionDetailsShowPricesAndGoodsAndGoToTheCart() {
        PromotionsGoodsDetails details = open(PromotionsGoodsDetails.class, new Intent().putExtra("shopId", seed[1])
                .putExtra("id", promotionId).putExtra("icon", "").putExtra("name", "水果礼包"));
        View apple = row(rows(details, R.id.list_goods_promotion_details, 2), 0);
        assertEquals("原价：¥30.5", text(details, R.id.old_price_promotions_details));
        assertEquals("促销价：¥25.0", text(details, R.id.promotions_price_promotions_details));
        assertEquals("苹果", text(apple, R.id.name_item_promotion_list));
        assertEquals("x2", text(apple, R.id.quantity_item_promotion_list));
        click(details, R.id.add_cart_promotions_details);
        assertEquals("水果礼包已添加至购物车", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        assertEquals("商品总价：25.0", text(open(CartActivity.class, new Intent()), R.id.goods_total_cart));
    }

    @Test
    public void salesHistoryListsSoldGoodsAndPages() {
        login("s4a", PW);
        SalesHistroyActivity history = open(SalesHistroyActivity.class, new Intent());
        ListView sold = rows(history, R.id.list_sales_histroy, 10);
        assertEquals("苹果", text(row(sold, 0), R.id.info_item_goods));
        assertEquals("已售：2", text(row(sold, 0), R.id.sold_item_goods));
        assertEquals("已售：1", text(row(sold, 1), R.id.sold_item_goods));
        scrollToEnd(sold);
        rows(history, R.id.list_sales_histroy, 12);
    }
}
