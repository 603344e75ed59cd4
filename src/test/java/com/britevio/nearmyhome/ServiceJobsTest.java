/*
 * Tests service shops from both sides. A customer finds them in the Near tab, pages through them,
 * favourites, calls and books services. An owner adds, edits and deletes services, and renames and
 * locates the shop. Before each test, newSeller() registers a seller with a full profile at the
 * device's position and keeps its login data in seller, which serviceId(), addService() and
 * buyer() read. Services are posted straight to the server and then checked on the screens.
 * started() takes intents off the screen's queue until it finds the one asked for, and next()
 * opens that screen.
 */
package com.britevio.nearmyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.britevio.nearmyhome.activity.AddServiceActivity;
import com.britevio.nearmyhome.activity.FavoritesActivity;
import com.britevio.nearmyhome.activity.MainActivity;
import com.britevio.nearmyhome.activity.ServiceDetailsActivity;
import com.britevio.nearmyhome.activity.ServiceEditActivity;
import com.britevio.nearmyhome.activity.ServiceSettingsActivity;
import com.britevio.nearmyhome.activity.ServiceShowActivity;
import com.britevio.nearmyhome.activity.ServiceUpdateActivity;
import com.britevio.nearmyhome.entity.Services;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Service shops for customers and their owners. */
public class ServiceJobsTest extends AppTest {

    /**
     * Password of every account this class creates.
     */
    static final String PW = "pw123";
    /**
     * Static, so each test in one run gets a new suffix: s1, s2 and so on. The test's buyer uses
     * the same name with a leading b.
     */
    private static int n;
    private String name;
    /**
     * Login data of this test's seller, including userId and serviceId.
     */
    private JSONObject seller;

    @Before
    public void newSeller() throws Exception {
        name = "s" + ++n;
        seller = seller(name);
    }

    @Test
    public void customerBrowsesPagesFavouritesAndCallsServiceShop() throws Exception {
        // Eleven services priced 1.5 to 11.5, which is one more than the first page holds.
        for (int i = 1; i <= 11; i++) {
            addService("服务" + i, i + ".5");
        }
        buyer();
        ServiceShowActivity page = fromNear(name + "服务");
        ListView list = services(page);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(name + "服务", text(page, R.id.name_service_show));
        assertEquals("地址：" + name + "路1号", text(page, R.id.addr_service_show));
        View top = list.getAdapter().getView(0, null, list);
        // The newest service is listed first.
        assertEquals("服务11", text(top, R.id.service_description_service));
        assertEquals("¥11.5", text(top, R.id.service_price_service));
        // Rows are laid out, then the scroll listener, read from ListView's private field, gets an
        // idle state that loads the second page.
        shadowOf(list).populateItems();
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("next page", () -> list.getAdapter().getCount() == 11);

        click(page, R.id.add_favorites_service_show);
        waitForToast("收藏成功");
        click(page, R.id.phone_service_show);
        assertEquals("tel:13900000000", started(page, Intent.ACTION_CALL).getData().toString());
        // The server object keeps the calls it recorded. Entry [1] of the record is compared with
        // the service shop id.
        List<String[]> calls = ReflectionHelpers.getField(server, "calls");
        String shopId = serviceId();
        waitFor("call record", () -> calls.size() == 1 && calls.get(0)[1].equals(shopId));

        // the favourite is listed and opens the shop for a customer: reserve, no delete
        FavoritesActivity fav = open(FavoritesActivity.class, new Intent());
        ListView shops = fav.findViewById(R.id.shop_list_favorites);
        // The shop favourites load first, and only then is the service tab tapped.
        waitFor("shop favourites", () -> shops.getAdapter() != null);
        click(fav, R.id.radio_button_service_favorites);
        ListView favs = fav.findViewById(R.id.service_list_favorites);
        waitFor("service favourites", () -> favs.getAdapter() != null && favs.getAdapter().getCount() == 1);
        row(favs, R.id.service_name_item_service_list, name + "服务").performClick();
        ListView again = services(next(fav, ServiceShowActivity.class));
        View row = again.getAdapter().getView(0, null, again);
        // Opened by a customer, a row offers reservation and hides delete.
        assertEquals(View.VISIBLE, row.findViewById(R.id.service_reservation_service).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.delete_item_service).getVisibility());
    }

    @Test
    public void customerReservesFromRowAndFromDetails() throws Exception {
        addService("理发", "30");
        String buyerId = buyer();
        ServiceShowActivity page = fromNear(name + "服务");
        ListView list = services(page);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.service_reservation_service).performClick();
        yes();
        waitForToast("预约成功");
        row.performClick();
        ServiceDetailsActivity details = next(page, ServiceDetailsActivity.class);
        assertEquals("理发", text(details, R.id.name_service_details));
        click(details, R.id.reservation_service_details);
        yes();
        waitFor("details booked", details::isFinishing);
        // Both bookings appear for the buyer (list 2) and for the seller (list 4), each in state
        // 11.
        for (JSONArray l : new JSONArray[]{orders(buyerId, 2), orders(seller.getString("userId"), 4)}) {
            assertEquals(2, l.length());
            assertEquals(11, l.getJSONObject(0).getInt("state"));
            assertEquals(11, l.getJSONObject(1).getInt("state"));
        }
    }

    @Test
    public void sellerServiceManagementButtonsOpenTheirScreens() throws Exception {
        login(name, PW);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.my);
        // Runs the main looper so the My tab is shown before its button is clicked.
        ShadowLooper.idleMainLooper();
        click(main, R.id.service_settings_activity_my);
        ServiceShowActivity own = next(main, ServiceShowActivity.class);
        assertEquals(View.VISIBLE, own.findViewById(R.id.settings_service_show).getVisibility());
        click(own, R.id.settings_service_show);
        ServiceSettingsActivity settings = next(own, ServiceSettingsActivity.class);
        click(settings, R.id.add_events_service_settings);
        // Only checks that each screen is started; started() throws otherwise.
        started(settings, AddServiceActivity.class.getName());
        click(settings, R.id.service_settings_service_settings);
        started(settings, ServiceEditActivity.class.getName());
    }

    @Test
    public void sellerAddsServiceWithImage() throws Exception {
        login(name, PW);
        AddServiceActivity add = open(AddServiceActivity.class, new Intent());
        type(add, R.id.title_add_service, "修鞋");
        type(add, R.id.introductions_add_service, "换鞋底");
        type(add, R.id.price_add_service, "15");
        click(add, R.id.publish_service_add_service);
        // Publishing without a picture is refused. answerPick() then supplies one after the dialog
        // is answered yes.
        waitForToast("请上传服务图片");
        click(add, R.id.icon_bar_activity_add_service);
        yes();
        answerPick(add);
        click(add, R.id.publish_service_add_service);
        waitForToast("添加成功");
        assertTrue(add.isFinishing());
        ListView list = services(ownerPage());
        View row = row(list, R.id.service_description_service, "修鞋");
        assertEquals("¥15.0", text(row, R.id.service_price_service));
    }

    @Test
    public void sellerEditsService() throws Exception {
        addService("洗车", "20");
        login(name, PW);
        ServiceShowActivity own = ownerPage();
        ListView list = services(own);
        // The details intent is kept instead of being opened through next(), so it can later be
        // handed back as the request of the result.
        list.getAdapter().getView(0, null, list).performClick();
        Intent toDetails = started(own, ServiceDetailsActivity.class.getName());
        ServiceDetailsActivity details = open(ServiceDetailsActivity.class, toDetails);
        click(details, R.id.edit_service_details);
        Intent toUpdate = started(details, ServiceUpdateActivity.class.getName());
        ServiceUpdateActivity update = open(ServiceUpdateActivity.class, toUpdate);
        type(update, R.id.title_service_update, "精洗");
        type(update, R.id.introductions_service_update, "内外清洗");
        type(update, R.id.price_service_update, "45");
        click(update, R.id.icon_bar_activity_service_update);
        yes();
        answerPick(update);
        click(update, R.id.publish_service_update);
        waitForToast("修改成功");
        assertTrue(update.isFinishing());
        // Handing RESULT_OK to the details closes them. Passing it on to the owner page reloads
        // its list with the new name.
        shadowOf(details).receiveResult(toUpdate, Activity.RESULT_OK, null);
        assertTrue(details.isFinishing());
        shadowOf(own).receiveResult(toDetails, Activity.RESULT_OK, null);
        waitFor("reloaded page", () -> list.getAdapter().getCount() == 1
                && "精洗".equals(((Services) list.getAdapter().getItem(0)).getServicesName()));
        list.getAdapter().getView(0, null, list).performClick();
        details = next(own, ServiceDetailsActivity.class);
        assertEquals("精洗", text(details, R.id.name_service_details));
        assertEquals("服务内容：内外清洗", text(details, R.id.content_service_details));
        assertEquals("服务价格：¥45.0元", text(details, R.id.price_service_details));
    }

    @Test
    public void sellerDeletesService() throws Exception {
        addService("搬家", "200");
        addService("保洁", "80");
        login(name, PW);
        ListView list = services(ownerPage());
        assertEquals(2, list.getAdapter().getCount());
        // Deleting 保洁 leaves 搬家. The list drops the row at once, and the server's page then lists
        // only the remaining service.
        row(list, R.id.service_description_service, "保洁").findViewById(R.id.delete_item_service).performClick();
        yes();
        waitForToast("删除成功");
        assertEquals(1, list.getAdapter().getCount());
        JSONArray left = call(Constant.SHOP_PAGE, "&proShopId=" + serviceId() + "&type=2&serachText=&serachDate=")
                .getJSONObject("data").getJSONArray("serviceInfo");
        assertEquals(1, left.length());
        assertEquals("搬家", left.getJSONObject(0).getString("serTitle"));
    }

    @Test
    public void sellerRenamesServiceShopAndSetsItsPosition() throws Exception {
        login(name, PW);
        // The locate button takes this device position as the service position, and the test then
        // expects a distance of 0m in the near list.
        app().longitude = "106.6";
        app().latitude = "29.6";
        ServiceEditActivity edit = open(ServiceEditActivity.class, new Intent());
        click(edit, R.id.location_activity_service_edit);
        waitForToast("服务位置定位成功");
        type(edit, R.id.service_name_service_edit, name + "新店");
        click(edit, R.id.ok_activity_service_edit);
        waitForToast("修改成功");
        assertTrue(edit.isFinishing());
        ListView near = nearServices(Robolectric.buildActivity(MainActivity.class).setup().get());
        View first = near.getAdapter().getView(0, null, near);
        assertEquals(name + "新店", text(first, R.id.service_name_item_service_list));
        assertEquals("0m", text(first, R.id.distance_item_service_list));
    }

    // ---- helpers (also used by VipRestockJobsTest) ----

    /** A seller with a shop and a service shop at the device's position and a full profile; its login data. */
    static JSONObject seller(String name) throws Exception {
        // Registered at the device's current position, so the shop appears in the Near tab. The
        // profile update supplies the address and phone that the screens show.
        registerSeller(name, PW, name + "店", name + "服务", app().longitude, app().latitude);
        Map<String, String> form = new HashMap<>();
        form.put("userId", loginData(name).getString("userId"));
        form.put("addr", name + "路1号");
        form.put("name", name + "真名");
        form.put("phone", "13900000000");
        MyHttpClient.post(Constant.UPDATE_USER, form, new HashMap<String, File>());
        return loginData(name);
    }

    private static JSONObject loginData(String name) throws Exception {
        return call(Constant.LOGIN_URL, "userName=" + name + "&password=" + MyUtil.MD5Encode(PW)).getJSONObject("data");
    }

    private String serviceId() throws Exception {
        return seller.getString("serviceId");
    }

    private void addService(String title, String price) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("userId", seller.getString("userId"));
        form.put("bussId", serviceId());
        form.put("bussType", "2");
        form.put("serviceName", title);
        form.put("serviceContent", title + "内容");
        form.put("parice", price);
        Map<String, File> files = new HashMap<>();
        // Each service is posted with an image file and must report success.
        files.put("formFile", Gallery.IMAGE);
        assertTrue(new JSONObject(MyHttpClient.post(Constant.ADD_SERVICE, form, files)).getBoolean("success"));
    }

    /** A customer, logged in; its user id. */
    private String buyer() throws Exception {
        // Named after the seller, so each test has its own buyer, which is then logged in.
        registerBuyer("b" + name, PW);
        return login("b" + name, PW).userId;
    }

    private ServiceShowActivity ownerPage() {
        // The extras are read from the app's logged-in state, so login() as the seller must come
        // first.
        return open(ServiceShowActivity.class, new Intent().putExtra("type", 2).putExtra("type2", 1)
                .putExtra("serviceId", app().serviceId).putExtra("serviceIcon", app().userIcon));
    }

    private static ListView services(ServiceShowActivity page) {
        ListView list = page.findViewById(R.id.list_service_show);
        waitFor("services", () -> list.getAdapter() != null);
        return list;
    }

    private static ListView nearServices(MainActivity main) {
        // The Near tab's shop list must load before its service tab is tapped.
        click(main, R.id.near_my_home);
        ShadowLooper.idleMainLooper();
        ListView shops = main.findViewById(R.id.list_near_shop_fragment_near);
        waitFor("near shops", () -> shops.getAdapter() != null);
        click(main, R.id.nearby_service_near_fragment);
        ListView list = main.findViewById(R.id.list_near_service_fragment_near);
        waitFor("near services", () -> list.getAdapter() != null);
        return list;
    }

    /** Opens a service shop from its row in the Near tab. */
    private static ServiceShowActivity fromNear(String shop) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(nearServices(main), R.id.service_name_item_service_list, shop).performClick();
        return next(main, ServiceShowActivity.class);
    }

    static JSONArray orders(String userId, int type) throws Exception {
        return call(Constant.FIND_NEW_ORDER_LIST, "userId=" + userId + "&orderType=" + type + "&orderTime=")
                .getJSONObject("data").getJSONArray("orderInfo");
    }

    /** The list row whose text view id shows text. */
    static View row(ListView list, int id, String text) {
        // Builds each row afresh with getView, so rows off the screen are found too. The first
        // match is returned, and no match fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text.equals(text(v, id))) {
                return v;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void yes() {
        // Then runs the main looper, so work the click posted finishes before this returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next screen (class name) or action that the app started. */
    static Intent started(Activity from, String what) {
        // Intents before the match are taken off the queue and dropped. An intent without a
        // component is matched by its action, e.g. Intent.ACTION_CALL.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (what.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + what);
    }

    /**
     * Opens the screen of the given class with the intent that started it, after skipping any
     * intents started before it.
     */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        return open(screen, started(from, screen.getName()));
    }
}
