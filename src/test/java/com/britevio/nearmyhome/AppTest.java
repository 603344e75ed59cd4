/*
 * Shared base for the job tests. It runs them under Robolectric, starts one server per test class
 * on the port taken from Constant.SERVICE_ADDRESS, and gives helpers to build screens, type,
 * click, read list rows and wait. The app's answers arrive on their own time, so tests act on a
 * screen and then call waitFor, which pumps the main looper until a condition holds. Accounts are
 * made either directly through the app's own MyHttpClient (registerBuyer, registerSeller) or
 * through the login screen (login). Gallery and answerPick supply the image pick.
 */
package com.britevio.nearmyhome;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.britevio.nearmyhome.activity.LoginActivity;
import com.britevio.nearmyhome.activity.MainActivity;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Base of the job tests: each test class gets the server stand-in fresh from its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The text between the first and second colon of SERVICE_ADDRESS must be a bare port
        // number, or parseInt throws and no test of the class runs.
        server = StandInServer.start(Integer.parseInt(Constant.SERVICE_ADDRESS.split(":")[1]));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Lets the app's worker threads and main-looper messages run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 10 seconds. Each pass first idles the main looper so posted callbacks
        // run, then checks, then sleeps 20 ms so worker threads can progress, which gives about
        // 500 passes before fail.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static void waitForToast(String text) {
        // Only the latest toast counts, so a matching toast already replaced by a later one does
        // not satisfy the wait.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static View row(ListView list, int position) {
        // Builds the row fresh from the adapter with no recycled view, so it reflects the
        // adapter's data rather than what is laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** Starts the app and switches to the tab of the given bottom-bar button. */
    protected static MainActivity tab(int button) {
        MainActivity main = open(MainActivity.class, new Intent());
        ((RadioButton) main.findViewById(button)).setChecked(true);
        // Idling lets the tab switch the checked button causes run before the caller reads the
        // tab's views.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Logs in through the login screen and waits until it has closed. */
    protected static MyApplication login(String name, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.account_logon, name);
        type(login, R.id.password_login, password);
        click(login, R.id.login_login);
        // A refused login never finishes the screen, so it fails here after the timeout.
        waitFor("login of " + name, login::isFinishing);
        return app();
    }

    /** Calls the server as the app does and returns its answer. */
    protected static JSONObject call(String url, String params) throws Exception {
        // sPost takes an already form-encoded string; the answer text must be a JSON object or the
        // constructor throws.
        return new JSONObject(MyHttpClient.sPost(url, params));
    }

    /** A buyer account, made through the server's registration. */
    protected static void registerBuyer(String name, String password) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("userName", name);
        form.put("password", MyUtil.MD5Encode(password));
        form.put("nickname", name + "真名");
        form.put("phone", "13800000000");
        form.put("address", name + "的地址");
        form.put("phoneType", "1");
        // Position comes from the application's current values, so it is whatever the app holds
        // when the account is made.
        form.put("latitude", app().latitude);
        form.put("longitude", app().longitude);
        // An empty img and an empty file map register the account without an avatar.
        form.put("img", "");
        expectSuccess(MyHttpClient.post(Constant.REGISTER_BUYER_URL, form, new HashMap<String, File>()));
    }

    /** An individual seller account with a shop and/or a service shop at the given position. */
    protected static void registerSeller(String name, String password, String shopName, String serviceName,
                                         String longitude, String latitude) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("userName", name);
        form.put("password", MyUtil.MD5Encode(password));
        // Id card and bank account are fixed, so several sellers from this helper share them; only
        // name, shop names and position vary.
        form.put("idCard", "500101199001010000");
        form.put("shopName", shopName);
        form.put("serviceName", serviceName);
        form.put("accountType", "1");
        form.put("accountIdCard", "6222000000000000");
        form.put("companyName", "");
        form.put("imgType", "1");
        form.put("phoneType", "1");
        form.put("bussLatitude", latitude);
        form.put("bussLongitude", longitude);
        form.put("img", "");
        expectSuccess(MyHttpClient.post(Constant.REGISTER_SALER_URL, form, new HashMap<String, File>()));
    }

    private static void expectSuccess(String answer) throws Exception {
        // The failure message is the server's whole answer.
        if (!new JSONObject(answer).getBoolean("success")) {
            fail(answer);
        }
    }

    /** The device's gallery: answers the app's path query for a picked image with a real image file. */
    public static class Gallery extends ContentProvider {
        /**
         * Resolved against the working directory the tests run in.
         */
        static final File IMAGE = new File("stubs/images/goods.png").getAbsoluteFile();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the caller's columns but the row has one value, so MatrixCursor
            // accepts it only when the app asks for exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{IMAGE.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Answers the gallery pick that the screen has just started with an image from the gallery. */
    protected static void answerPick(Activity screen) {
        // Registers Gallery under the authority "media", the one named in the URI returned below.
        // Calling it again in the same test registers it again.
        Robolectric.setupContentProvider(Gallery.class, "media");
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(screen);
        // Consumes the pick intent from the shadow's queue, so the pick must have been started
        // already.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    }
}
