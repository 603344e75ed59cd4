/*
 * Drives the buyer and seller order flows of the app end to end under Robolectric. The static
 * helpers first create accounts, shops, goods, orders and bookings by posting straight to the
 * server's endpoints. The tests then work the app's screens and check both what the screens show
 * and what the server lists afterwards. Screen helpers chain: a test usually calls tab() to open a
 * list, details() on one of its rows, and then act() or review() on those details. Account names
 * come from System.nanoTime(), so each run creates fresh users, and tests call login() before
 * switching whose screens they inspect.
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
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.britevio.nearmyhome.activity.AddCommentActivity;
import com.britevio.nearmyhome.activity.AlipayActivity;
import com.britevio.nearmyhome.activity.CartActivity;
import com.britevio.nearmyhome.activity.OrderActivity;
import com.britevio.nearmyhome.activity.OrderProcessActivity;
import com.britevio.nearmyhome.activity.OrderUpdateActivity;
import com.britevio.nearmyhome.activity.ShopOrderDetailsActivity;
import com.britevio.nearmyhome.activity.ShopShowActivity;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Cart, orders, payment and reviews through the app's screens against the server stand-in. */
public class OrderJobsTest extends AppTest {

    /**
     * Password of every account these helpers create; PaidPaymentTest logs in with it too.
     */
    static final String PASS = "123456";
    /**
     * Tab buttons of the orders screen, ordered as list types 1 to 4. TABS[n - 1] and LISTS[n - 1]
     * belong to the same tab, so both arrays must keep the same order.
     */
    static final int[] TABS = {R.id.radio_btn_shop_order_order, R.id.radio_btn_service_order_order,
            R.id.radio_btn_delivery_order_order, R.id.radio_btn_service_reservation_order};
    static final int[] LISTS = {R.id.list_shop_order_order, R.id.list_service_order_order,
            R.id.list_delivery_order_order, R.id.list_service_reservation_order};

    // ---- set-up through the server's endpoints ----

    static String buyer() throws Exception {
        // A nanosecond timestamp gives each buyer a new name, so repeated runs against the same
        // server don't meet an earlier account.
        String name = "b" + System.nanoTime();
        registerBuyer(name, PASS);
        return name;
    }

    /** The server's login answer (set-up only; the screens log in through login()). */
    static JSONObject account(String user) throws Exception {
        // The password is sent as the MD5 hex of PASS. The returned data carries userId and, for
        // sellers, shopId and serviceId, which the other helpers read.
        return call(Constant.LOGIN_URL, "userName=" + user + "&password=" + MyUtil.MD5Encode(PASS)).getJSONObject("data");
    }

    /** A seller with a shop (freight, free-freight amount, goods at the given prices) and a service shop.
     * Returns the shop id, then the goods ids in the order given. */
    static String[] seller(String user, double freight, double free, double... prices) throws Exception {
        registerSeller(user, PASS, user + "店", user + "服务", "106.54", "29.58");
        JSONObject data = account(user);
        String uid = data.getString("userId"), shop = data.getString("shopId");
        // Renames the shop to the user name and sets its freight (delivery) and free-freight
        // amount (freePrice). The cart test relies on this: a 60 goods total reaches 50, so that
        // shop charges no freight.
        call(Constant.UPDATE_SHOP, "userId=" + uid + "&bussId=" + shop + "&bussType=1&newName=" + user
                + "&delivery=" + freight + "&freePrice=" + free);
        for (double price : prices) {
            Map<String, String> form = new HashMap<>();
            form.put("userId", uid);
            form.put("shopId", shop);
            form.put("goodsName", "货" + price);
            form.put("oldPrice", "" + price);
            form.put("hotPrice", "");
            // Posted without an image file. The answer is not checked, so a failed add only shows
            // later as a missing id.
            MyHttpClient.post(Constant.ADD_PRODUCT, form, new HashMap<String, File>());
        }
        JSONArray goods = call(Constant.SHOP_PAGE, "type=1&serachText=&serachDate=&userId=&proShopId=" + shop)
                .getJSONObject("data").getJSONArray("goodsInfo");
        // Slot 0 holds the shop id and slots 1..n hold the goods. Filling from the end reverses
        // the listing. If the page lists the newest goods first, seller(u, 5, 100, 10, 20) gives
        // {shop, id of the 10 goods, id of the 20 goods}.
        String[] ids = new String[goods.length() + 1];
        ids[0] = shop;
        for (int i = 0; i < goods.length(); i++) ids[goods.length() - i] = goods.getJSONObject(i).getString("proId");
        return ids;
    }

    /** A cash-on-delivery (2) or online (1) order of the buyer, one of each goods; returns its number. */
    static String order(String buyer, int payType, String... goods) throws Exception {
        // One "1" per goods, e.g. "1,1" for two goods. The same list serves as the type, the
        // quantity and the state of each line.
        String ones = String.join(",", Collections.nCopies(goods.length, "1"));
        return call(Constant.SUBMIT_ORDER, "userId=" + account(buyer).getString("userId") + "&types=" + ones
                + "&goodsId=" + String.join(",", goods) + "&goodsNum=" + ones + "&states=" + ones + "&payType=" + payType)
                .getJSONObject("data").getString("orderId");
    }

    /** Moves an order of shop bid on through the given states. */
    static void move(String bid, String no, int... states) throws Exception {
        // The order id the endpoint takes is the shop id followed by the order number. States go
        // one call each, in the given order; the tests send 9 then 10 to reach the state shown as
        // 未评价.
        for (int state : states) call(Constant.PAY_ORDER, "orderId=" + bid + no + "&state=" + state);
    }

    /** The buyer books a new service of the seller's service shop (state 11). */
    static void booking(String seller, String buyer) throws Exception {
        JSONObject data = account(seller);
        Map<String, String> form = new HashMap<>();
        form.put("userId", data.getString("userId"));
        form.put("bussId", data.getString("serviceId"));
        form.put("bussType", "2");
        form.put("serviceName", "保洁");
        form.put("serviceContent", "两小时");
        form.put("parice", "80");
        MyHttpClient.post(Constant.ADD_SERVICE, form, new HashMap<String, File>());
        // Takes the first listed service. That is the one just added, as long as the service shop
        // had none before, as in these tests.
        String id = call(Constant.SHOP_PAGE, "type=2&serachDate=&userId=&proShopId=" + data.getString("serviceId"))
                .getJSONObject("data").getJSONArray("serviceInfo").getJSONObject(0).getString("serId");
        call(Constant.ADD_SER_ORDER, "serviceId=" + id + "&userId=" + account(buyer).getString("userId"));
    }

    /** The user's orders of a list type (1-4) as the server lists them (first page). */
    static JSONArray orders(String user, int type) throws Exception {
        // An empty orderTime asks for the first page, which the paging test shows holds ten
        // orders.
        return call(Constant.FIND_NEW_ORDER_LIST, "userId=" + account(user).getString("userId") + "&orderType=" + type
                + "&orderTime=").getJSONObject("data").getJSONArray("orderInfo");
    }

    // ---- screens ----

    /** Opens the screen that the given one has just started, with the intent it used. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Activity from) throws Exception {
        // This is null when the screen started nothing, and the next line then throws. The class
        // is resolved by name, so any screen the app starts can be opened.
        Intent next = shadowOf(from).getNextStartedActivity();
        return (T) open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Adds every goods of the shop to the cart from its shop page. */
    static void addToCart(String shopId) {
        ShopShowActivity page = open(ShopShowActivity.class, new Intent().putExtra("shopId", shopId).putExtra("shopIcon", ""));
        ListView l = page.findViewById(R.id.hot_list_shop_show);
        // Rows exist only once the shop page's goods have arrived and set the adapter.
        waitFor("goods", () -> l.getAdapter() != null);
        // Taps the add button on every row of the hot list, one tap per goods.
        for (int i = 0; i < l.getAdapter().getCount(); i++) row(l, i).findViewById(R.id.add_cart_item_goods).performClick();
    }

    /** Checks the cart out online and opens the payment screen it starts. */
    static AlipayActivity checkOutOnline(String price) throws Exception {
        CartActivity cart = open(CartActivity.class, new Intent());
        click(cart, R.id.alipay_cart);
        click(cart, R.id.submit_order_cart);
        // Null skips the title check; only the positive answer matters here.
        confirm(null);
        // The cart closes once the order is submitted, and only then is the payment screen's
        // intent waiting.
        waitFor("payment screen", cart::isFinishing);
        AlipayActivity pay = started(cart);
        // The payment screen shows the charged total with its unit. For example, "60.0元" is one 60
        // goods whose shop waives freight from 50.
        assertEquals(price, text(pay, R.id.product_price));
        return pay;
    }

    /**
     * Answers the latest alert dialog with its positive button, first checking the title when a
     * question is given; the dialog must already be showing.
     */
    static void confirm(String question) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (question != null) assertEquals(question, shadowOf(d).getTitle());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void waitForClose(Activity a, String toast) {
        // Both must hold at the same moment: the screen is finishing and the given text is the
        // latest toast. An earlier toast therefore does not satisfy it.
        waitFor(toast, () -> a.isFinishing() && toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** My orders on tab n (1-4), once it lists the given number of rows. */
    static ListView tab(int n, int rows) {
        // The first list must load before another tab is tapped, and tab 1 needs no tap. Waiting
        // for an exact row count also waits out a list that still shows stale rows.
        OrderActivity a = open(OrderActivity.class, new Intent());
        ListView first = a.findViewById(LISTS[0]), l = a.findViewById(LISTS[n - 1]);
        waitFor("first page", () -> first.getAdapter() != null);
        if (n > 1) click(a, TABS[n - 1]);
        waitFor(rows + " rows", () -> l.getAdapter() != null && l.getAdapter().getCount() == rows);
        return l;
    }

    /**
     * Goods-order details and service-order details use different state button ids. Any screen
     * that is not ShopOrderDetailsActivity is taken as service details.
     */
    static int stateId(Activity d) {
        return d instanceof ShopOrderDetailsActivity ? R.id.state_activity_order_detials
                : R.id.state_activity_service_order_detials;
    }

    /**
     * Text of the state button on row i, which the tests compare with state names such as 未送货.
     */
    static String state(ListView l, int i) {
        return text(row(l, i), R.id.state_btn_item_order_list);
    }

    /** Taps row i of an order list and opens its details, once they show the given state. */
    static Activity details(ListView l, int i, String state) throws Exception {
        row(l, i).performClick();
        Activity d = started((Activity) l.getContext());
        // Waiting on the state text means the call also checks that the details reached that
        // state.
        waitFor("details in state " + state, () -> text(d, stateId(d)).equals(state));
        return d;
    }

    /** Closes the details into the order list that opened them, as the device hands back their result. */
    static void back(ListView l, Activity d) {
        // The details' own intent is given as the request, with the result code they set on
        // closing. The list screen reloads on this, which deleteOnlyUnshippedOrders waits for.
        shadowOf((Activity) l.getContext()).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
    }

    /** Taps the details' state button and confirms the question. */
    static void act(Activity d, String question) {
        click(d, stateId(d));
        confirm(question);
        // Every state change submitted from the details ends with this same toast and closes the
        // details.
        waitForClose(d, "已提交");
    }

    /** Taps the state button of a received order and opens the review screen it starts. */
    static AddCommentActivity review(Activity d) throws Exception {
        click(d, stateId(d));
        // Unlike act(), there is no dialog here: the state button of an order awaiting review
        // starts the review screen directly.
        return started(d);
    }

    static void submitReview(AddCommentActivity c, String content) {
        type(c, R.id.comment_content_activity_add_comment, content);
        ((RatingBar) c.findViewById(R.id.score_activity_add_comment)).setRating(4);
        // Four stars are set directly on the bar before submitting; the content typed first is
        // required.
        click(c, R.id.submit_comment_activity_add_comment);
        waitForClose(c, "评价成功");
    }

    // ---- jobs ----

    @Test
    public void cashOnDeliveryCheckoutOfTwoShops() throws Exception {
        // Shop A charges 5 freight, waived from 50, and sells one goods at 60. Shop B charges 6,
        // waived from 100, and sells one goods at 20.
        String a = "s" + System.nanoTime(), b = "s" + System.nanoTime();
        String shopA = seller(a, 5, 50, 60)[0], shopB = seller(b, 6, 100, 20)[0];
        String buyer = buyer();
        login(buyer, PASS);
        addToCart(shopA);
        addToCart(shopB);
        CartActivity cart = open(CartActivity.class, new Intent());
        assertEquals("商品总价：80.0", text(cart, R.id.goods_total_cart));
        // Only shop B pays freight: A's 60 reaches its 50, while B's 20 stays below 100. The total
        // is 60 + 20 + 6 = 86.
        assertEquals("运费：6.0", text(cart, R.id.total_freight_cart));
        assertEquals("总计（元）：86.0", text(cart, R.id.total_cart));
        // No payment type is chosen for the first submit, so after the question is confirmed it is
        // refused with a toast.
        click(cart, R.id.submit_order_cart);
        confirm("确定提交订单？");
        waitForToast("请选择支付方式");
        click(cart, R.id.pay_on_delivery_cart);
        click(cart, R.id.submit_order_cart);
        confirm(null);
        waitForClose(cart, "订单已提交");
        // The cart becomes one cash-on-delivery order per shop, both in state 8, and their amounts
        // add up to the cart total of 86.
        JSONArray mine = orders(buyer, 1);
        assertEquals(2, mine.length());
        double sum = 0;
        for (int i = 0; i < 2; i++) {
            assertEquals(8, mine.getJSONObject(i).getInt("state"));
            sum += mine.getJSONObject(i).getDouble("saleMoney");
        }
        assertEquals(86.0, sum, 0.001);
        // Each seller finds its order first in list type 3 and has its message flag isMsg set to
        // 1.
        for (String s : new String[]{a, b}) {
            assertEquals(8, orders(s, 3).getJSONObject(0).getInt("state"));
            assertEquals(1, account(s).getInt("isMsg"));
        }
        // Submitting also empties the cart held in the app's shared state.
        assertTrue(app().cartMap.isEmpty());
    }

    /**
     * The buyer here is a second seller without a profile, buying from another seller's shop that
     * has one goods at 10.
     */
    @Test
    public void checkoutRefusedWithoutFullProfile() throws Exception {
        String s = "s" + System.nanoTime();
        seller(s, 5, 50);
        String shop = seller("s" + System.nanoTime(), 5, 50, 10)[0];
        login(s, PASS); // a new seller has no name, address or phone yet
        addToCart(shop);
        CartActivity cart = open(CartActivity.class, new Intent());
        click(cart, R.id.pay_on_delivery_cart);
        click(cart, R.id.submit_order_cart);
        waitForToast("用户信息不全，请在个人信息编辑中完善");
    }

    @Test
    public void onlinePaymentNotPaidLeavesOrderUnpaid() throws Exception {
        String shop = seller("s" + System.nanoTime(), 5, 50, 60)[0];
        String buyer = buyer();
        login(buyer, PASS);
        addToCart(shop);
        // This class installs no PayTask shadow, unlike PaidPaymentTest, so the payment is not
        // answered as paid. The order stays in state 1.
        click(checkOutOnline("60.0元"), R.id.pay);
        waitForToast("支付失败，订单未付款");
        assertEquals(1, orders(buyer, 1).getJSONObject(0).getInt("state"));
    }

    @Test
    public void myOrdersTabsAndNextPage() throws Exception {
        String s = "s" + System.nanoTime(), buyer = buyer();
        String[] shop = seller(s, 5, 50, 10);
        // Eleven cash-on-delivery orders, each of one goods at 10, which is one more than the
        // first page holds.
        for (int i = 0; i < 11; i++) order(buyer, 2, shop[1]);
        booking(s, buyer);
        login(buyer, PASS);
        ListView l = tab(1, 10);
        View r = row(l, 0);
        assertEquals("未送货", text(r, R.id.state_btn_item_order_list));
        assertEquals("货到付款", text(r, R.id.payType_item_order_list));
        // 10 plus freight 5, because 10 stays below the free-freight amount of 50.
        assertEquals("¥15.0", text(r, R.id.goods_money_item_order_list));
        // Populating lays out the rows. The scroll listener the app set then gets an idle state,
        // which the test expects to load the eleventh order.
        shadowOf(l).populateItems();
        shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("next page", () -> l.getAdapter().getCount() == 11);
        assertEquals("未接单", state(tab(2, 1), 0));
        // As the seller, tab 3 lists the same orders and tab 4 lists the booking.
        login(s, PASS);
        assertEquals("未送货", state(tab(3, 10), 0));
        assertEquals("未接单", state(tab(4, 1), 0));
    }

    @Test
    public void sellerDeliversAndBuyerConfirmsReceipt() throws Exception {
        String s = "s" + System.nanoTime(), buyer = buyer();
        order(buyer, 2, seller(s, 5, 50, 10)[1]);
        login(s, PASS);
        // The seller starts delivery, moving 未送货 to 送货中. The buyer then confirms receipt, which
        // leaves the order at 未评价.
        act(details(tab(3, 1), 0, "未送货"), "确认开始送货?");
        assertEquals("送货中", state(tab(3, 1), 0));
        login(buyer, PASS);
        act(details(tab(1, 1), 0, "送货中"), "确认收货?");
        assertEquals("未评价", state(tab(1, 1), 0));
    }

    @Test
    public void deleteOnlyUnshippedOrders() throws Exception {
        String s = "s" + System.nanoTime(), buyer = buyer();
        String[] shop = seller(s, 5, 50, 10);
        // The first order is moved to state 9, shown as 送货中, while the second stays unshipped.
        move(shop[0], order(buyer, 2, shop[1]), 9);
        order(buyer, 2, shop[1]);
        booking(s, buyer);
        login(buyer, PASS);
        ListView l = tab(1, 2);
        // Row 1 is the shipped order. Its delete button has no click listener, so it cannot be
        // deleted.
        assertFalse(details(l, 1, "送货中").findViewById(R.id.delete_activity_order_detials).hasOnClickListeners());
        Activity d = details(l, 0, "未送货");
        click(d, R.id.delete_activity_order_detials);
        confirm("确认删除订单？");
        waitForClose(d, "删除成功");
        // The list reloads only when it is handed the details' result.
        back(l, d);
        waitFor("list reloaded", () -> l.getAdapter().getCount() == 1);
        assertEquals("送货中", state(l, 0));
        ListView services = tab(2, 1);
        d = details(services, 0, "未接单");
        click(d, R.id.delete_activity_service_order_detials);
        confirm("确认删除订单？");
        waitForClose(d, "删除成功");
        back(services, d);
        // A booking not yet accepted can be deleted as well, which empties the booking list.
        waitFor("bookings reloaded", () -> services.getAdapter().getCount() == 0);
    }

    @Test
    public void sellerEditsOrder() throws Exception {
        String s = "s" + System.nanoTime(), buyer = buyer();
        // Goods at 10 and 20 with freight 5, waived from 100: 10 + 20 + 5 = 35.
        String[] shop = seller(s, 5, 100, 10, 20);
        order(buyer, 2, shop[1], shop[2]);
        login(s, PASS);
        Activity d = details(tab(3, 1), 0, "未送货");
        assertEquals("35.0", text(d, R.id.payment_activity_order_details));
        click(d, R.id.update_activity_order_detials);
        OrderUpdateActivity u = started(d);
        row(u.findViewById(R.id.list_activity_order_update), 0).findViewById(R.id.add_goods_item_vip_clearing_list).performClick();
        // Leaving with back discards the added unit, so after the reload the first line still
        // shows quantity 1.
        click(u, R.id.back_activity_order_update);
        ListView shown = d.findViewById(R.id.list_activity_order_details);
        // Keeping the old adapter lets the wait see the reload as a new adapter.
        ListAdapter unsaved = shown.getAdapter();
        shadowOf(d).receiveResult(u.getIntent(), shadowOf(u).getResultCode(), null);
        waitFor("details reloaded", () -> shown.getAdapter() != unsaved);
        assertEquals("数量：1", text(row(shown, 0), R.id.goods_num_item_vip_clearing_list));
        click(d, R.id.update_activity_order_detials);
        u = started(d);
        ListView lines = u.findViewById(R.id.list_activity_order_update);
        // Both lines are back, which shows that the earlier edit was not saved.
        assertEquals(2, lines.getAdapter().getCount());
        row(lines, 0).findViewById(R.id.add_goods_item_vip_clearing_list).performClick();
        row(lines, 1).findViewById(R.id.del_item_vip_clearing_list).performClick();
        // Row 0 is the goods at 10. Two of it plus freight 5 gives 25, and the line at 20 has been
        // removed.
        assertEquals("25.0", text(u, R.id.price_edit_activity_order_update));
        // The new price must be given and must be lower than the original 25. An empty price and
        // 26 are refused; 22 is accepted.
        type(u, R.id.price_edit_activity_order_update, "");
        click(u, R.id.submit_activity_order_update);
        waitForToast("请输入修改价");
        type(u, R.id.price_edit_activity_order_update, "26");
        click(u, R.id.submit_activity_order_update);
        waitForToast("修改价必须小于原价");
        type(u, R.id.price_edit_activity_order_update, "22");
        click(u, R.id.submit_activity_order_update);
        waitForClose(u, "修改成功");
        d = details(tab(3, 1), 0, "未送货");
        assertEquals("22.0", text(d, R.id.payment_activity_order_details));
        ListView goods = d.findViewById(R.id.list_activity_order_details);
        assertEquals(1, goods.getAdapter().getCount());
        assertEquals("数量：2", text(row(goods, 0), R.id.goods_num_item_vip_clearing_list));
    }

    @Test
    public void orderProgressListsEveryStateChange() throws Exception {
        String[] shop = seller("s" + System.nanoTime(), 5, 50, 10);
        String buyer = buyer();
        // States 9 and 10 add two log entries to the one written when the order was submitted.
        move(shop[0], order(buyer, 2, shop[1]), 9, 10);
        login(buyer, PASS);
        Activity d = details(tab(1, 1), 0, "未评价");
        click(d, R.id.order_process_activity_order_detials);
        OrderProcessActivity p = started(d);
        ListView l = p.findViewById(R.id.list_activity_order_process);
        waitFor("progress", () -> l.getAdapter() != null);
        String[] steps = {"订单已提交（货到付款），等待发货", "商家已发货（货到付款）", "买家已确认收货"};
        assertEquals(steps.length, l.getAdapter().getCount());
        for (int i = 0; i < steps.length; i++) {
            assertEquals(steps[i], text(row(l, i), R.id.content_item_order_logs));
            // Each entry also carries a timestamp in yyyy-MM-dd HH:mm:ss form.
            assertTrue(text(row(l, i), R.id.time_item_order_logds).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void reviewReceivedOrder() throws Exception {
        String[] shop = seller("s" + System.nanoTime(), 5, 50, 10);
        String buyer = buyer();
        move(shop[0], order(buyer, 2, shop[1]), 9, 10);
        login(buyer, PASS);
        AddCommentActivity c = review(details(tab(1, 1), 0, "未评价"));
        // Submitting with empty content is refused before the real review is written.
        click(c, R.id.submit_comment_activity_add_comment);
        waitForToast("请输入评论内容");
        // The & checks that the content survives form encoding. It is read back from the buyer's
        // reviews and from the shop's review list.
        submitReview(c, "送得快&好");
        assertEquals("送得快&好", call(Constant.EVALUATION, "assessTime=&userId=" + app().userId).getJSONObject("data")
                .getJSONArray("assessInfo").getJSONObject(0).getString("evaContent"));
        assertEquals("送得快&好", call(Constant.CHANGE_BTN_VALUE, "btnType=1&serachDate=&shopId=" + shop[0])
                .getJSONObject("data").getJSONArray("assessInfo").getJSONObject(0).getString("assessContent"));
        assertEquals("已评价", state(tab(1, 1), 0));
    }

    @Test
    public void serviceBookingAcceptedDoneAndReviewed() throws Exception {
        String s = "s" + System.nanoTime(), buyer = buyer();
        // A seller with no goods; only its service shop is used.
        seller(s, 0, 0);
        booking(s, buyer);
        login(s, PASS);
        act(details(tab(4, 1), 0, "未接单"), "确认接单?");
        login(buyer, PASS);
        // Opened before the booking moves on, these details keep showing 已接单 after another screen
        // changes the state.
        Activity stale = details(tab(2, 1), 0, "已接单");
        act(details(tab(2, 1), 0, "已接单"), "确认开始服务?");
        // Acting from the stale details is refused with a toast, because the booking has already
        // moved on.
        click(stale, stateId(stale));
        confirm("确认开始服务?");
        waitForToast("订单状态已改变");
        click(stale, stateId(stale));
        confirm("确认开始服务?");
        act(details(tab(2, 1), 0, "服务中"), "确认服务完毕?");
        // A finished service awaits review just like a received order, and the review screen opens
        // from its state button.
        submitReview(review(details(tab(2, 1), 0, "未评价")), "准时");
        assertEquals("已评价", state(tab(2, 1), 0));
    }
}
