/*
 * Drives the VIP shop, its checkout screen and a seller's restock flow through real activities,
 * checking on-screen texts, the extras handed to the next screen and the orders later listed for
 * the user. Each test registers its own user, named from a shared counter so users do not collide.
 * The helpers chain together: vipShop opens a shop from the home tab, pick ticks goods, checkout
 * combines both and presses buy, and more raises a line's quantity on the checkout screen. A
 * cash-on-delivery submission ends in a toast, while an Alipay one finishes the screen and starts
 * AlipayActivity.
 */
package com.britevio.nearmyhome;

import static com.britevio.nearmyhome.ServiceJobsTest.PW;
import static com.britevio.nearmyhome.ServiceJobsTest.next;
import static com.britevio.nearmyhome.ServiceJobsTest.orders;
import static com.britevio.nearmyhome.ServiceJobsTest.started;
import static com.britevio.nearmyhome.ServiceJobsTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.britevio.nearmyhome.activity.AlipayActivity;
import com.britevio.nearmyhome.activity.LoginActivity;
import com.britevio.nearmyhome.activity.MainActivity;
import com.britevio.nearmyhome.activity.RestockActivity;
import com.britevio.nearmyhome.activity.RestockDetailsActivity;
import com.britevio.nearmyhome.activity.RestockOrderActivity;
import com.britevio.nearmyhome.activity.ShopSettingsActivity;
import com.britevio.nearmyhome.activity.VIPClearingActivity;
import com.britevio.nearmyhome.activity.VIPShopActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The VIP shop with its checkout, and restocking from suppliers. */
public class VipRestockJobsTest extends AppTest {

    /**
     * Name suffix, incremented before each use so the first user gets 1; buyers are named v1, v2…
     * and sellers r1, r2….
     */
    private static int n;

    @Test
    public void vipShopShowsItsTermsAndNeedsLoginAndGoodsForCheckout() throws Exception {
        VIPShopActivity vip = vipShop();
        assertEquals("鲜果会员店", text(vip, R.id.shop_name_activity_vip_shop));
        assertEquals("满100.0元全场8.5折", text(vip, R.id.discount_activity_vip_shop));
        assertEquals("配送费5.0元", text(vip, R.id.freight_activity_vip_shop));
        assertEquals("满50.0元免费送（24小时到货）", text(vip, R.id.freightfree_activity_vip_shop));
        ListView goods = vip.findViewById(R.id.list_activity_vip_shop);
        assertEquals(3, goods.getAdapter().getCount());
        assertEquals("¥6.5", text(ServiceJobsTest.row(goods, R.id.goods_name_item_vip_goods_list, "香蕉 1kg"),
                R.id.goods_price_item_vip_goods_list));
        // The login check comes before the goods check: with nobody logged in, buying with nothing
        // picked still asks for login and opens LoginActivity.
        click(vip, R.id.buy_activity_vip_shop);
        waitForToast("请先登录");
        started(vip, LoginActivity.class.getName());

        buyer();
        click(vip, R.id.buy_activity_vip_shop);
        waitForToast("请选择商品");
        pick(goods, "香蕉 1kg");
        click(vip, R.id.buy_activity_vip_shop);
        // started returns the intent that launched checkout, so its extras can be read as doubles.
        Intent checkout = started(vip, VIPClearingActivity.class.getName());
        assertEquals(8.5, checkout.getDoubleExtra("discountValue", 0), 0);
        assertEquals(5.0, checkout.getDoubleExtra("freightValue", 0), 0);
        assertEquals(50.0, checkout.getDoubleExtra("freightfreeValue", 0), 0);
        assertEquals(100.0, checkout.getDoubleExtra("shopFullDiscount", 0), 0);
        // A cancelled checkout result must not close the VIP shop.
        shadowOf(vip).receiveResult(checkout, Activity.RESULT_CANCELED, null);
        assertFalse(vip.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE") // a device whose decimal separator is a comma
    public void vipCheckoutTotalsMatchTheServerForEitherPayment() throws Exception {
        String buyerId = buyer();
        // under the free-freight amount, no discount: 2 × 12.8 + 9.9 + 5 freight, cash on delivery
        VIPClearingActivity checkout = checkout("苹果 1kg", "橙子 1kg");
        // A picked line starts at quantity 1, so one more gives 2 apples: 2 × 12.8 + 9.9 = 35.5,
        // under 50, so 5.0 freight is added, giving 40.5.
        more(checkout, "苹果 1kg", 1);
        assertEquals("运费：5.0", text(checkout, R.id.total_freight_activity_vip_clearing));
        assertEquals("总计（元）：40.5", text(checkout, R.id.total_activity_vip_clearing));
        click(checkout, R.id.pay_on_delivery_activity_vip_clearing);
        click(checkout, R.id.submit_order_activity_vip_clearing);
        yes();
        waitForToast("订单已提交");
        // discounted and free of freight: 8 × 12.8 × 0.85, paid online
        checkout = checkout("苹果 1kg");
        // Seven more gives 8 apples: 102.4 reaches 100, so × 0.85 gives 87.04, and being over 50
        // it ships free.
        more(checkout, "苹果 1kg", 7);
        assertEquals("运费：0.0", text(checkout, R.id.total_freight_activity_vip_clearing));
        assertEquals("总计（元）：87.04", text(checkout, R.id.total_activity_vip_clearing));
        click(checkout, R.id.alipay_activity_vip_clearing);
        click(checkout, R.id.submit_order_activity_vip_clearing);
        yes();
        // An online payment finishes the checkout instead of showing the toast, then hands over to
        // AlipayActivity.
        waitFor("order submitted", checkout::isFinishing);
        started(checkout, AlipayActivity.class.getName());
        // The later order, 87.04, is listed at index 0 and the earlier one at index 1.
        JSONArray orders = orders(buyerId, 1);
        assertEquals("87.04", orders.getJSONObject(0).getString("saleMoney"));
        assertEquals("40.5", orders.getJSONObject(1).getString("saleMoney"));
    }

    @Test
    public void restockFromSupplierWithSearchAndEitherPayment() throws Exception {
        String name = "r" + ++n;
        ServiceJobsTest.seller(name);
        String sellerId = login(name, PW).userId;
        // An empty intent is enough here: the screen works from the seller who has just logged in.
        ShopSettingsActivity settings = open(ShopSettingsActivity.class, new Intent());
        click(settings, R.id.restock_shop_managerment);
        RestockActivity restock = next(settings, RestockActivity.class);
        ListView suppliers = restock.findViewById(R.id.list_restock);
        waitFor("suppliers", () -> suppliers.getAdapter() != null);
        assertEquals(2, suppliers.getAdapter().getCount());
        ServiceJobsTest.row(suppliers, R.id.name_item_supplier_list, "渝中副食批发").performClick();
        RestockDetailsActivity details = next(restock, RestockDetailsActivity.class);
        ListView goods = details.findViewById(R.id.list_restock_detail);
        waitFor("supplier goods", () -> goods.getAdapter() != null);
        assertEquals(3, goods.getAdapter().getCount());
        assertEquals("渝中副食批发", text(details, R.id.name_restock_detail));
        pick(goods, "可乐 330ml×24");
        type(details, R.id.search_bar_restock_details, "矿泉水");
        click(details, R.id.search_restock_details);
        ListView found = details.findViewById(R.id.list_search_restock_details);
        waitFor("search", () -> found.getAdapter() != null);
        assertEquals(1, found.getAdapter().getCount());
        pick(found, "矿泉水 550ml×24");
        assertEquals("已选商品种类：  2", text(details, R.id.total_text_restock_detail));
        type(details, R.id.search_bar_restock_details, "可乐");
        click(details, R.id.search_restock_details);
        // The search list still holds the water result from the first search, so waiting on the
        // row's name rather than on the count keeps this from passing on that earlier result.
        waitFor("second search", () -> found.getAdapter().getCount() > 0
                && text(row(found, 0), R.id.goods_name_item_vip_goods_list).equals("可乐 330ml×24"));
        assertEquals(1, found.getAdapter().getCount());
        click(details, R.id.check_goods_restock_detail);
        Intent toOrder = started(details, RestockOrderActivity.class.getName());

        RestockOrderActivity order = open(RestockOrderActivity.class, toOrder);
        assertEquals("总计（元）：83.0", text(order, R.id.total_activity_restock_order));
        click(order, R.id.pay_on_delivery_activity_restock_order);
        click(order, R.id.restock_restock_order);
        yes();
        waitForToast("订单已提交");
        order = open(RestockOrderActivity.class, toOrder);
        click(order, R.id.alipay_activity_restock_order);
        click(order, R.id.restock_restock_order);
        yes();
        waitFor("order submitted", order::isFinishing);
        started(order, AlipayActivity.class.getName());
        JSONArray orders = orders(sellerId, 1);
        assertEquals(2, orders.length());
        assertEquals("83.0", orders.getJSONObject(0).getString("saleMoney"));
        assertEquals("83.0", orders.getJSONObject(1).getString("saleMoney"));
    }

    /** A customer with a full profile, logged in; its user id. */
    private static String buyer() throws Exception {
        // Same counter as the sellers, with a v prefix, so buyer and seller names never clash.
        String name = "v" + ++n;
        registerBuyer(name, PW);
        return login(name, PW).userId;
    }

    /** The VIP shop of the home tab's first hot-sale row. */
    private static VIPShopActivity vipShop() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView hot = main.findViewById(R.id.list_promotions_fragment_home);
        waitFor("hot sale", () -> hot.getAdapter() != null);
        // Building row 0 and clicking that view only works if the adapter puts the click listener
        // on the row itself, not on the ListView's item click.
        hot.getAdapter().getView(0, null, hot).performClick();
        VIPShopActivity vip = next(main, VIPShopActivity.class);
        ListView goods = vip.findViewById(R.id.list_activity_vip_shop);
        // Waiting for the goods adapter lets callers look up rows as soon as this returns.
        waitFor("VIP goods", () -> goods.getAdapter() != null);
        return vip;
    }

    private static void pick(ListView goods, String name) {
        // Clicks the row's select control, not the row, to tick the named goods.
        ServiceJobsTest.row(goods, R.id.goods_name_item_vip_goods_list, name).findViewById(R.id.goods_select_item_vip_goods_list)
                .performClick();
    }

    /**
     * Each call builds a new MainActivity and VIP shop, so picks from an earlier checkout do not
     * carry over.
     */
    private static VIPClearingActivity checkout(String... picks) {
        VIPShopActivity vip = vipShop();
        for (String p : picks) {
            pick(vip.findViewById(R.id.list_activity_vip_shop), p);
        }
        click(vip, R.id.buy_activity_vip_shop);
        return next(vip, VIPClearingActivity.class);
    }

    private static void more(VIPClearingActivity checkout, String name, int times) {
        for (int i = 0; i < times; i++) {
            // Each click adds one to the named line, so times is the increase over the quantity of
            // 1 the line had when picked.
            ServiceJobsTest.row(checkout.findViewById(R.id.list_activity_vip_clearing), R.id.goods_title_item_vip_clearing_list, name)
                    .findViewById(R.id.add_goods_item_vip_clearing_list).performClick();
        }
    }
}
