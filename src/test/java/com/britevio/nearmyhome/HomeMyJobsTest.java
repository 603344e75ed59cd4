/*
 * Checks the browsing side of the app against the server that AppTest starts: the home, near and
 * promotions tabs, the My tab, favourites and the reviews a user wrote. Data is set up by calling
 * the server directly: sellers with one goods item, orders, promotions and evaluations. Then a
 * screen is built, and loaded or reload waits for the list adapter the app sets from the server's
 * answer. Rows are built with row and clicked with clickRow, which checks which screen the click
 * starts and returns its intent.
 */
package com.britevio.nearmyhome;

import static com.britevio.nearmyhome.AccountJobsTest.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.britevio.nearmyhome.activity.CartActivity;
import com.britevio.nearmyhome.activity.CommentActivity;
import com.britevio.nearmyhome.activity.FavoritesActivity;
import com.britevio.nearmyhome.activity.MainActivity;
import com.britevio.nearmyhome.activity.OrderActivity;
import com.britevio.nearmyhome.activity.ServiceShowActivity;
import com.britevio.nearmyhome.activity.SettingsActivity;
import com.britevio.nearmyhome.activity.ShopShowActivity;
import com.britevio.nearmyhome.activity.VIPShopActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

/** The home, near and promotions tabs, the "My" tab, favourites and my reviews. */
public class HomeMyJobsTest extends AppTest {

    /** A seller about 6 km from the device's default position with a shop, a service shop and one goods item. */
    private static JSONObject seller(String name) throws Exception {
        // Both a shop and a service shop are registered, then the login data gives the ids for
        // adding one goods item with old price 5 and no hot price.
        registerSeller(name, "pw", name + "店", name + "服务", "106.6", "29.6");
        JSONObject me = me(name, "pw");
        call(Constant.ADD_PRODUCT, "userId=" + me.getString("userId") + "&shopId=" + me.getString("shopId")
                + "&goodsName=" + name + "货&oldPrice=5&hotPrice=");
        // The returned login data carries userId, shopId and serviceId for the callers.
        return me;
    }

    private static String goodsId(JSONObject seller) throws Exception {
        // Reads the shop page with empty search fields and takes the first goods entry; with the
        // single item from seller, that is its item.
        return call(Constant.SHOP_PAGE, "proShopId=" + seller.getString("shopId") + "&type=1&serachText=&serachDate=")
                .getJSONObject("data").getJSONArray("goodsInfo").getJSONObject(0).getString("proId");
    }

    /** A buyer's cash-on-delivery order of the seller's goods; returns the order number. */
    private static String order(String buyerId, JSONObject seller) throws Exception {
        // The order number is read from the "data" of the submit answer.
        return call(Constant.SUBMIT_ORDER, "userId=" + buyerId + "&types=1&goodsId=" + goodsId(seller)
                + "&goodsNum=1&states=1&payType=2").getJSONObject("data").getString("orderId");
    }

    private static ListView loaded(Activity screen, int list) {
        ListView view = screen.findViewById(list);
        // Waits for any adapter, so it suits screens whose list has none until the first answer.
        waitFor("list " + list, () -> view.getAdapter() != null);
        return view;
    }

    /** Runs the action and waits until the list gets a new adapter from the server's answer. */
    private static ListView reload(Activity screen, int list, Runnable action) {
        ListView view = screen.findViewById(list);
        // The old adapter is kept so a new answer can be told from the list already shown. The
        // wait times out if the app refreshes the same adapter in place.
        ListAdapter before = view.getAdapter();
        action.run();
        waitFor("list " + list, () -> view.getAdapter() != null && view.getAdapter() != before);
        return view;
    }

    private static Intent clickRow(Activity screen, ListView list, int position, Class<?> opens) {
        row(list, position).performClick();
        // Consumes the started intent and returns it, so callers can read its extras or open the
        // screen with it.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(opens.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void waitForText(Activity screen, int id, String text) {
        waitFor(text, () -> text.equals(((TextView) screen.findViewById(id)).getText().toString()));
    }

    private static void waitForServer(String what, Callable<Boolean> check) {
        waitFor(what, () -> {
            try {
                // Checked exceptions from a server call become AssertionError, which fails the
                // test at once instead of polling again.
                return check.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void homeShowsTheAdvertAndHotSalesAndOpensAVipShop() {
        MainActivity main = open(MainActivity.class, new Intent());
        ListView list = loaded(main, R.id.list_promotions_fragment_home);
        // The advert URL and both list rows come from the server's data; row 0 opens a VIP shop.
        assertTrue(app().ADUrl.endsWith("/upload/ad.png"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("粮油满200元9折", text(row(list, 1), R.id.name_item_vip_list));
        Activity vip = open(VIPShopActivity.class, clickRow(main, list, 0, VIPShopActivity.class));
        waitForText(vip, R.id.shop_name_activity_vip_shop, "鲜果会员店");
    }

    @Test
    public void nearListsShopsAndServicesNearestFirstAndSearchesByName() throws Exception {
        // The two sellers share a latitude and differ only in longitude. The expected "96m" and
        // "1.9km" are the app's formatting of their distance from the device position, and the
        // nearer one must come first.
        registerSeller("far", "pw", "远店", "远服务", "106.557707", "29.583701");
        registerSeller("near", "pw", "近店", "近服务", "106.538707", "29.583701");
        MainActivity main = tab(R.id.near_my_home);
        ListView shops = loaded(main, R.id.list_near_shop_fragment_near);
        String[][] expected = {{"近店", "96m"}, {"远店", "1.9km"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], text(row(shops, i), R.id.shop_name_item_shop_list));
            assertEquals(expected[i][1], text(row(shops, i), R.id.distance_item_shop_list));
        }
        Intent shop = clickRow(main, shops, 0, ShopShowActivity.class);
        // Clicking a shop row passes that shop's id in the "shopId" extra.
        assertEquals(me("near", "pw").getString("shopId"), shop.getStringExtra("shopId"));

        // Checking the service radio button loads services into a second list, and the test waits
        // for its new adapter.
        ListView services = reload(main, R.id.list_near_service_fragment_near,
                () -> ((RadioButton) main.findViewById(R.id.nearby_service_near_fragment)).setChecked(true));
        assertEquals("近服务", text(row(services, 0), R.id.service_name_item_service_list));
        assertEquals("1.9km", text(row(services, 1), R.id.distance_item_service_list));
        // Searching "远" must leave just the far seller's service.
        type(main, R.id.search_fragment_near, "远");
        reload(main, R.id.list_near_service_fragment_near, () -> click(main, R.id.search_btn_fragment_near));
        assertEquals(1, services.getAdapter().getCount());
        Intent service = clickRow(main, services, 0, ServiceShowActivity.class);
        assertEquals(me("far", "pw").getString("serviceId"), service.getStringExtra("serviceId"));
    }

    @Test
    public void promotionsListNearbyPromotionsAndOpenTheShop() throws Exception {
        JSONObject seller = seller("promo");
        // A promotion of 2 units of the seller's goods at 8.0, which the promotions tab must then
        // list.
        call(Constant.ADD_ACTIVITY, "userId=" + seller.getString("userId") + "&shopId=" + seller.getString("shopId")
                + "&goodsId=" + goodsId(seller) + "&goodsNum=2&actionPrice=8.0&actionName=两件特价");
        MainActivity main = tab(R.id.promotions);
        ListView list = loaded(main, R.id.list_fragment_promotions);
        assertEquals("两件特价", text(row(list, 0), R.id.goods_name_item_promotion));
        Activity shop = open(ShopShowActivity.class, clickRow(main, list, 0, ShopShowActivity.class));
        waitForText(shop, R.id.name_shop_show, "promo店");
    }

    @Test
    public void myTabShowsTheUserOpensEachRowAndClearsTheMessageDot() throws Exception {
        JSONObject seller = seller("my");
        registerBuyer("mybuyer", "pw");
        // The order by another user is what gives seller "my" the message dot checked below.
        order(me("mybuyer", "pw").getString("userId"), seller);
        login("my", "pw");
        MainActivity main = tab(R.id.my);
        assertEquals("用户：my", ((TextView) main.findViewById(R.id.name_activity_my)).getText().toString());
        // registerSeller sends no phone, so the tab shows the unset text.
        assertEquals("电话：未设置", ((TextView) main.findViewById(R.id.phone_fragment_my)).getText().toString());
        // For a seller the apply row is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.shop_apply_activity_my).getVisibility());
        View dot = main.findViewById(R.id.point_fragment_my);
        assertEquals(View.VISIBLE, dot.getVisibility());
        int[] rows = {R.id.cart_activity_my, R.id.order_activity_my, R.id.favorites_activity_my,
                R.id.comment_activity_my, R.id.settings_activity_my, R.id.shop_settings_activity_my,
                R.id.service_settings_activity_my};
        Class<?>[] screens = {CartActivity.class, OrderActivity.class, FavoritesActivity.class, CommentActivity.class,
                SettingsActivity.class, ShopShowActivity.class, ServiceShowActivity.class};
        // Each row must start its own screen, in the order of the two arrays, and each start is
        // consumed before the next click.
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // After the rows were visited the dot is hidden on screen; the server's isMsg flag is
        // polled because clearing it there arrives later.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        waitForServer("message flag cleared", () -> me("my", "pw").getInt("isMsg") == 0);
    }

    @Test
    public void favouritesListTheShopsAndServicesTheUserAdded() throws Exception {
        JSONObject seller = seller("fav");
        registerBuyer("fan", "pw");
        login("fan", "pw");
        // Extras the shop screen is opened with: the seller's shop id and an empty icon.
        Activity shop = open(ShopShowActivity.class, new Intent().putExtra("shopId", seller.getString("shopId"))
                .putExtra("shopIcon", ""));
        click(shop, R.id.add_favorites_shop_show);
        waitForToast("收藏成功");
        Activity service = open(ServiceShowActivity.class, new Intent().putExtra("type", 1).putExtra("type2", 0)
                .putExtra("serviceId", seller.getString("serviceId")).putExtra("serviceIcon", ""));
        click(service, R.id.add_favorites_service_show);
        // No toast is awaited for the service; the server's favourites of collectType 2 are polled
        // until exactly one entry appears.
        waitForServer("service favourite", () -> call(Constant.COLLECTION, "userId=" + app().userId
                + "&collectType=2&shopId=&serachtTime=").getJSONObject("data").getJSONArray("collection").length() == 1);
        Activity favorites = open(FavoritesActivity.class, new Intent());
        ListView shops = loaded(favorites, R.id.shop_list_favorites);
        assertEquals("fav店", text(row(shops, 0), R.id.shop_name_item_shop_list));
        // Switching to the service radio button reloads the second favourites list.
        ListView services = reload(favorites, R.id.service_list_favorites,
                () -> ((RadioButton) favorites.findViewById(R.id.radio_button_service_favorites)).setChecked(true));
        assertEquals("fav服务", text(row(services, 0), R.id.service_name_item_service_list));
    }

    @Test
    public void myReviewsListTheReviewsTheUserWrote() throws Exception {
        JSONObject seller = seller("rev");
        registerBuyer("critic", "pw");
        String buyerId = me("critic", "pw").getString("userId");
        // The order id used below is the seller's shop id followed by the order number from order.
        String id = seller.getString("shopId") + order(buyerId, seller);
        // The order's state is set to 9 and then 10 before the evaluation is saved.
        call(Constant.PAY_ORDER, "orderId=" + id + "&state=9");
        call(Constant.PAY_ORDER, "orderId=" + id + "&state=10");
        call(Constant.SAVE_EVALUATION, "orderId=" + id + "&content=送货很快&score=5&userId=" + buyerId);
        login("critic", "pw");
        Activity reviews = open(CommentActivity.class, new Intent());
        ListView list = loaded(reviews, R.id.list_comment);
        // The review row shows the saved content and the name of the seller's goods.
        assertEquals("送货很快", text(row(list, 0), R.id.comment_item_comment_histroy));
        assertEquals("rev货", text(row(list, 0), R.id.goods_name_item_comment_histroy));
    }
}
