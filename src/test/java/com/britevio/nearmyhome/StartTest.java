/*
 * Robolectric tests that start the app through its launcher activity and through every activity
 * the package manager reports. The first test builds MainActivity, checks the application class
 * and the starting fragment in content_main, then checks each tab button in turn and expects a
 * matching fragment class to replace it. The second test lists every declared activity and builds
 * each one with the same set of intent extras, failing with the activity's name if any of them
 * throws.
 */
package com.britevio.nearmyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.RadioButton;

import org.robolectric.RuntimeEnvironment;

import com.britevio.nearmyhome.activity.MainActivity;
import com.britevio.nearmyhome.fragment.HomeFragment;
import com.britevio.nearmyhome.fragment.MyFragment;
import com.britevio.nearmyhome.fragment.NearFragment;
import com.britevio.nearmyhome.fragment.PromotionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app starts through its manifest, switches tabs, and every declared screen opens with its resources. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsHomeAndSwitchesTabs() {
        // setup() drives the activity through create, start, resume and visible, so the starting
        // fragment can be looked up right away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getApplication() instanceof MyApplication);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);
        Class<?>[] tabs = {NearFragment.class, PromotionsFragment.class, MyFragment.class};
        int[] buttons = {R.id.near_my_home, R.id.promotions, R.id.my};
        for (int i = 0; i < tabs.length; i++) {
            ((RadioButton) main.findViewById(buttons[i])).setChecked(true);
            // Checking the button may only schedule the fragment change; idling the main looper
            // lets pending work run first, so the lookup does not find the previous tab's
            // fragment.
            ShadowLooper.idleMainLooper();
            assertEquals(tabs[i], main.getSupportFragmentManager().findFragmentById(R.id.content_main).getClass());
        }
    }

    @Test
    public void everyDeclaredScreenOpens() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Without GET_ACTIVITIES the returned PackageInfo carries no activities array, and the
        // loop below would fail on null.
        ActivityInfo[] screens = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Guards against the loop passing with almost nothing to check if the manifest yields few
        // activities.
        assertTrue(screens.length > 30);
        // String, double and int keys are filled separately because Intent's typed getters return
        // null or the given default when the stored value has another type.
        Intent extras = new Intent();
        for (String key : new String[]{"bussId", "goodsIcon", "goodsName", "icon", "id", "name", "orderId", "orderName",
                "orderNo", "serviceContent", "serviceIcon", "serviceId", "serviceName", "servicePrice", "shopIcon", "shopId",
                "superId", "supplierId", "vipIcon", "vipId"}) {
            extras.putExtra(key, "1");
        }
        for (String key : new String[]{"discount", "discountValue", "freight", "freightValue", "freightfreeValue",
                "fullDiscount", "minMoney", "oldPrice", "saleMoney", "salePrice", "shopFullDiscount"}) {
            extras.putExtra(key, 1.0);
        }
        for (String key : new String[]{"editState", "orderType", "state", "type", "type2"}) {
            extras.putExtra(key, 1);
        }
        for (ActivityInfo screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.name);
            try {
                // A fresh copy of the extras for each screen, so one screen changing its intent
                // cannot affect the next.
                assertNotNull(Robolectric.buildActivity(type, new Intent(extras)).setup().get().getWindow().getDecorView());
            } catch (RuntimeException e) {
                // Wrapping with the class name makes the failure report which screen broke.
                throw new AssertionError(screen.name, e);
            }
        }
    }
}
