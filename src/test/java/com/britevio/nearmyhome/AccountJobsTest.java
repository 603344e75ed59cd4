/*
 * Drives the app's account screens under Robolectric against the server that AppTest starts for
 * the class: silent login at start-up, the login screen, buyer and seller registration, the seller
 * application, profile editing and the password change. Each test fills EditTexts, clicks buttons,
 * answers dialogs and picker results through the shadows, then waits with waitFor or waitForToast
 * while the app's answers arrive. Results are checked twice: in the MyApplication fields and
 * default shared preferences the app writes, and by asking the server directly through answer and
 * me. HomeMyJobsTest imports me as well. Each test uses its own account names, because one server
 * instance serves every test of the class.
 */
package com.britevio.nearmyhome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.britevio.nearmyhome.activity.DisclaimerActivity;
import com.britevio.nearmyhome.activity.LoginActivity;
import com.britevio.nearmyhome.activity.MainActivity;
import com.britevio.nearmyhome.activity.ModificationPasswordActivity;
import com.britevio.nearmyhome.activity.RegisterBuyerActivity;
import com.britevio.nearmyhome.activity.RegisterShopActivity;
import com.britevio.nearmyhome.activity.SettingsActivity;
import com.britevio.nearmyhome.activity.ShopApplyActivity;
import com.britevio.nearmyhome.fragment.HomeFragment;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Start, login, registration, seller application, profile and password. */
public class AccountJobsTest extends AppTest {

    /** The server's login answer for a name and plain password. */
    static JSONObject answer(String name, String pass) throws Exception {
        // Posts the same form the login screen sends, with empty position and phone code. The
        // password goes through MyUtil.MD5Encode just as registerBuyer stores it, so a plain
        // password given here matches an account made in AppTest. The whole answer is returned, so
        // refusal checks can read "success" and "info".
        return call(Constant.LOGIN_URL, "userName=" + name + "&password=" + MyUtil.MD5Encode(pass)
                + "&phoneType=1&longitude=&latitude=&phoneCode=");
    }

    static JSONObject me(String name, String pass) throws Exception {
        // Only the "data" part of the login answer. getJSONObject throws when the key is absent,
        // so callers use this only for accounts they expect to log in.
        return answer(name, pass).getJSONObject("data");
    }

    static void dialogButton(int which) {
        // Robolectric keeps the most recently shown AlertDialog. Clicking runs that dialog's
        // listener, and idling the main looper lets a started activity or posted work take effect
        // before the caller looks at the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the image bar, picks "相册" and answers the gallery pick. */
    static void pickImage(Activity screen, int bar) {
        click(screen, bar);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // answerPick registers the Gallery provider and replies with a content URI, so the
        // screen's path lookup ends at Gallery.IMAGE.
        answerPick(screen);
    }

    /** As pickImage, answered as a file manager does: with the image file's own file URI. */
    static void pickImageFile(Activity screen, int bar) {
        click(screen, bar);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity shadow = shadowOf(screen);
        // Takes the pick intent the dialog button started and replies with a file URI pointing
        // straight at Gallery.IMAGE, not a content URI.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(Gallery.IMAGE)));
    }

    /** The uploaded image the server serves under url is the picked gallery file. */
    static void assertServes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The comparison is byte for byte, so the test requires the picked file to reach the
            // server unchanged.
            assertArrayEquals(Files.readAllBytes(Gallery.IMAGE.toPath()), in.readAllBytes());
        }
    }

    static void check(Activity screen, int id) {
        ((CheckBox) screen.findViewById(id)).setChecked(true);
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Consumes the next started intent from the shadow's queue. If nothing was started, intent
        // is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built with the very intent that started it, so any extras reach it.
        return open(screen, intent);
    }

    /** The login screen's register dialog, button "注册买家" (negative) or "注册卖家" (positive). */
    private static Activity registerScreen(int which, Class<? extends Activity> screen) {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // The register button shows the dialog; which picks the buyer or the seller screen.
        click(login, R.id.register_login);
        dialogButton(which);
        return next(login, screen);
    }

    @Test
    public void startLocatesTheDeviceAndLogsInSilently() throws Exception {
        // The account must exist on the server before start-up reads the saved name and pass.
        registerBuyer("auto", "pw1");
        // The fix carries the current time, and the test later expects its coordinates back as the
        // strings "29.56" and "106.55".
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(29.56);
        here.setLongitude(106.55);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // commit writes synchronously, so the credentials are stored before setup creates
        // MainActivity and the silent login reads them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("name", "auto").putString("pass", "pw1")
                .commit();
        // setup runs create, start and resume, so MainActivity has placed HomeFragment in
        // content_main by the next line.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);
        waitFor("auto-login", () -> app().loginState);
        assertEquals("29.56", app().latitude);
        assertEquals("106.55", app().longitude);
        assertEquals("auto", app().userName);
        assertEquals(me("auto", "pw1").getString("userId"), app().userId);
        ListView home = main.findViewById(R.id.list_promotions_fragment_home);
        // The home list gets its two rows from the server's data, not from the app.
        waitFor("home tab from the server", () -> home.getAdapter() != null && home.getAdapter().getCount() == 2);
        // The fix is moved to 29.57 while the screen is stopped. Coming back through restart and
        // resume must make the app read the position again.
        started.pause().stop();
        here.setLatitude(29.57);
        started.restart().resume();
        waitFor("position after coming back", () -> app().latitude.equals("29.57"));
    }

    @Test
    public void loginChecksTheAccountAndShowsTheServersRefusal() throws Exception {
        registerBuyer("li", "pw2");
        LoginActivity login = open(LoginActivity.class, new Intent());
        // With both fields empty, the first refusal is the user-name prompt.
        click(login, R.id.login_login);
        waitForToast("请输入用户名");
        type(login, R.id.account_logon, "li");
        type(login, R.id.password_login, "bad");
        click(login, R.id.login_login);
        waitForToast("密码错误");
        // Opening the My tab while logged out starts LoginActivity. Answering it with
        // RESULT_CANCELED, as leaving the screen would, must not leave a password saved.
        MainActivity main = tab(R.id.my);
        shadowOf(main).receiveResult(next(main, LoginActivity.class).getIntent(), Activity.RESULT_CANCELED, null);
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(app());
        assertFalse(saved.contains("pass"));
        main = tab(R.id.my);
        login = next(main, LoginActivity.class);
        type(login, R.id.account_logon, "li");
        type(login, R.id.password_login, "pw2");
        click(login, R.id.login_login);
        // Success is seen as the login screen finishing.
        waitFor("login", login::isFinishing);
        // The result code and intent that LoginActivity set are handed to MainActivity by hand,
        // because Robolectric does not pass results between activities built separately.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("li", saved.getString("name", ""));
        assertEquals("pw2", saved.getString("pass", ""));
        assertTrue(app().loginState);
        assertEquals("li", app().userName);
        // These values come from registerBuyer: nickname name+"真名", address name+"的地址", and
        // userType 0 for a buyer.
        assertEquals("li真名", app().userRealname);
        assertEquals("li的地址", app().addr);
        assertEquals(0, app().userType);
    }

    @Test
    public void registerBuyersWithAndWithoutAvatarThenLogIn() throws Exception {
        // Three buyers: "pic" gets an avatar through the gallery content URI, "file" through a
        // file URI, and "plain" gets none.
        for (String name : new String[]{"pic", "file", "plain"}) {
            Activity reg = registerScreen(AlertDialog.BUTTON_NEGATIVE, RegisterBuyerActivity.class);
            type(reg, R.id.user_name_regiser_buyer, name);
            type(reg, R.id.password_regiser_buyer, "pw3");
            // The confirmation first differs ("pw4" against "pw3"), so the mismatch toast must
            // come before the field is corrected.
            type(reg, R.id.confirm_password_buyer, "pw4");
            type(reg, R.id.addr_register_buyer, "解放碑1号");
            type(reg, R.id.real_name_register_buyer, "张三");
            type(reg, R.id.phone_register_buyer, "13900000001");
            click(reg, R.id.register_register_buyer);
            waitForToast("两次密码不一致");
            type(reg, R.id.confirm_password_buyer, "pw3");
            if (name.equals("pic")) {
                pickImage(reg, R.id.icon_bar_activity_register_buyer);
            }
            if (name.equals("file")) {
                pickImageFile(reg, R.id.icon_bar_activity_register_buyer);
            }
            click(reg, R.id.register_register_buyer);
            // Each registration counts as done when the screen finishes.
            waitFor("registration", reg::isFinishing);
        }
        assertServes(me("pic", "pw3").getString("userIcon"));
        assertServes(me("file", "pw3").getString("userIcon"));
        MyApplication app = login("plain", "pw3");
        // With no avatar picked, the stored icon is an empty string.
        assertEquals("", app.userIcon);
        assertEquals("张三", app.userRealname);
        assertEquals("13900000001", app.phone);
        assertEquals("解放碑1号", app.addr);
    }

    @Test
    public void registerIndividualAndCompanySellers() throws Exception {
        Activity reg = registerScreen(AlertDialog.BUTTON_POSITIVE, RegisterShopActivity.class);
        // The disclaimer link starts DisclaimerActivity; next only checks that start and consumes
        // it.
        click(reg, R.id.disclaimer_text_individual_register);
        next(reg, DisclaimerActivity.class);
        type(reg, R.id.account_individual_register, "solo");
        type(reg, R.id.password_individual_register, "pw5");
        type(reg, R.id.confirm_password_individual_register, "pw5");
        type(reg, R.id.id_number_individual_register, "500101199001011234");
        type(reg, R.id.shop_name_individual_register, "小卖部");
        type(reg, R.id.service_shop_name_individual_register, "修鞋铺");
        type(reg, R.id.card_number_individual_register, "6222000000000001");
        pickImageFile(reg, R.id.icon_bar_fragment_individual_register);
        // The disclaimer box is ticked before submitting.
        check(reg, R.id.disclaimer_check_individual_register);
        click(reg, R.id.register_individual_register);
        waitFor("individual registration", reg::isFinishing);
        MyApplication app = login("solo", "pw5");
        // An individual seller who gave both a shop name and a service name gets userType 1 and
        // both ids.
        assertEquals(1, app.userType);
        assertTrue(!app.shopId.isEmpty() && !app.serviceId.isEmpty());

        reg = registerScreen(AlertDialog.BUTTON_POSITIVE, RegisterShopActivity.class);
        ((RadioButton) reg.findViewById(R.id.company_register_register_shop)).setChecked(true);
        ShadowLooper.idleMainLooper();
        type(reg, R.id.user_name_company_register, "corp");
        type(reg, R.id.password_company_register, "pw6");
        type(reg, R.id.confirm_password_company_register, "pw6");
        type(reg, R.id.company_name_company_register, "山城公司");
        type(reg, R.id.card_id_company_register, "6222000000000002");
        check(reg, R.id.disclaimer_check_fragment_company_register);
        click(reg, R.id.register_company_register);
        // Without a licence image the company form is refused with this toast.
        waitForToast("请选择选择营业执照");
        pickImage(reg, R.id.icon_fragment_company_register);
        click(reg, R.id.register_company_register);
        waitFor("company registration", reg::isFinishing);
        JSONObject corp = me("corp", "pw6");
        // Company sellers are stored with userType 2, and the company name is kept as typed.
        assertEquals(2, corp.getInt("userType"));
        assertEquals("山城公司", corp.getString("companyName"));
        assertTrue(!corp.getString("shopId").isEmpty() && !corp.getString("serviceId").isEmpty());
    }

    @Test
    public void buyersApplyToBecomeSellers() throws Exception {
        registerBuyer("ap1", "pw7");
        registerBuyer("ap2", "pw7");
        login("ap1", "pw7");
        MainActivity main = open(MainActivity.class, new Intent());
        ((RadioButton) main.findViewById(R.id.my)).setChecked(true);
        ShadowLooper.idleMainLooper();
        // The apply row of the My tab starts ShopApplyActivity, which next then builds.
        click(main, R.id.shop_apply_activity_my);
        Activity apply = next(main, ShopApplyActivity.class);
        type(apply, R.id.id_number_individual_register2, "500101199001015678");
        type(apply, R.id.shop_name_individual_register2, "ap1的店");
        type(apply, R.id.card_number_individual_register2, "6222000000000003");
        check(apply, R.id.disclaimer_check_individual_register2);
        click(apply, R.id.register_individual_register2);
        waitFor("individual application", apply::isFinishing);
        MyApplication app = login("ap1", "pw7");
        // An application with only a shop name yields a shopId but an empty serviceId.
        assertEquals(1, app.userType);
        assertTrue(!app.shopId.isEmpty());
        assertEquals("", app.serviceId);

        login("ap2", "pw7");
        // This time the application screen is built directly, without going through the My tab.
        apply = open(ShopApplyActivity.class, new Intent());
        ((RadioButton) apply.findViewById(R.id.radio_button_company_register_shop_apply)).setChecked(true);
        ShadowLooper.idleMainLooper();
        type(apply, R.id.company_name_company_register2, "ap2公司");
        pickImage(apply, R.id.icon_bar_fragment_company_register2);
        type(apply, R.id.card_id_company_register2, "6222000000000004");
        check(apply, R.id.disclaimer_check_fragment_company_register2);
        click(apply, R.id.register_company_register2);
        waitFor("company application", apply::isFinishing);
        app = login("ap2", "pw7");
        assertEquals(2, app.userType);
        assertEquals("ap2公司", app.companyName);

        registerBuyer("ap3", "pw7");
        login("ap3", "pw7");
        // ap3 submits and the screen is destroyed at once. The loop only pumps the looper for over
        // a second, then the server must show userType 1, so the request still completes without a
        // live screen.
        ActivityController<ShopApplyActivity> leaving = Robolectric.buildActivity(ShopApplyActivity.class).setup();
        apply = leaving.get();
        type(apply, R.id.id_number_individual_register2, "500101199001019999");
        type(apply, R.id.shop_name_individual_register2, "ap3的店");
        type(apply, R.id.card_number_individual_register2, "6222000000000005");
        check(apply, R.id.disclaimer_check_individual_register2);
        click(apply, R.id.register_individual_register2);
        leaving.pause().stop().destroy();
        long left = System.currentTimeMillis();
        waitFor("the answer after the screen closed", () -> System.currentTimeMillis() - left > 1000);
        assertEquals(1, me("ap3", "pw7").getInt("userType"));
    }

    @Test
    public void editTheProfileWithAndWithoutAvatar() throws Exception {
        registerBuyer("ed", "pw8");
        login("ed", "pw8");
        // Round 0 saves without an avatar, and round 1 picks one from the gallery.
        for (int round = 0; round < 2; round++) {
            Activity settings = open(SettingsActivity.class, new Intent());
            // The address field is pre-filled from the logged-in user's address held in
            // MyApplication.
            assertEquals(app().addr, ((EditText) settings.findViewById(R.id.addr_settings)).getText().toString());
            type(settings, R.id.addr_settings, "新地址" + round);
            type(settings, R.id.name_settings, "李四" + round);
            // The phone numbers become 13700000000 in round 0 and 13700000001 in round 1.
            type(settings, R.id.phone_number_settings, "1370000000" + round);
            if (round == 1) {
                pickImage(settings, R.id.icon_bar_activity_settings);
            }
            click(settings, R.id.save_modification_settings);
            waitFor("profile saved", settings::isFinishing);
            JSONObject me = me("ed", "pw8");
            assertEquals("新地址" + round, me.getString("userAddress"));
            assertEquals("李四" + round, me.getString("userRealname"));
            assertEquals("1370000000" + round, me.getString("userPhone"));
            if (round == 0) {
                // The account was registered with an empty img, and a save without a pick keeps
                // the icon empty.
                assertEquals("", me.getString("userIcon"));
            } else {
                assertServes(me.getString("userIcon"));
            }
        }
    }

    @Test
    public void changeThePasswordChecksEachFieldAndTheOldPassword() throws Exception {
        registerBuyer("pwd", "old");
        login("pwd", "old");
        // The saved password is checked after the change, so the old one is seeded first.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("name", "pwd").putString("pass", "old")
                .commit();
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        click(settings, R.id.update_password_settings);
        Activity change = next(settings, ModificationPasswordActivity.class);
        // These are parallel arrays. Each pass types one more field and expects the next refusal:
        // old "wrong" gives the new-password prompt, new "new" gives the confirm prompt, confirm
        // "neu" gives the mismatch, and confirm "new" leaves only the wrong old password for the
        // server to refuse.
        int[] fields = {R.id.old_password_modification_password, R.id.new_password_modification_password,
                R.id.confirm_password_modification_password, R.id.confirm_password_modification_password};
        String[] values = {"wrong", "new", "neu", "new"};
        String[] refusals = {"请输入新密码", "请确认密码", "两次密码不一致", "原密码错误"};
        click(change, R.id.submit_modification_password);
        // With every field empty, the old-password prompt comes first.
        waitForToast("请输入旧密码");
        for (int i = 0; i < fields.length; i++) {
            type(change, fields[i], values[i]);
            click(change, R.id.submit_modification_password);
            waitForToast(refusals[i]);
        }
        // Once the old password is right, all four fields are valid and the change goes through.
        type(change, R.id.old_password_modification_password, "old");
        click(change, R.id.submit_modification_password);
        waitFor("password changed", change::isFinishing);
        // The server accepts the new password and refuses the old one, and the preferences hold
        // the new one.
        assertTrue(answer("pwd", "new").getBoolean("success"));
        assertEquals("密码错误", answer("pwd", "old").getString("info"));
        assertEquals("new", PreferenceManager.getDefaultSharedPreferences(app()).getString("pass", ""));
    }
}
