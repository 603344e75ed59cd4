package com.britevio.nearmyhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README), not a job test (excluded from the normal test run): starts the server stand-in,
 * opens the manifest's launcher screen with a device position, waits for the home tab to load from the server,
 * saves a screenshot to target/start-home.png and prints the screen's visible text.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(29.5630);
        here.setLongitude(106.5516);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView hot = main.findViewById(R.id.list_promotions_fragment_home);
        ImageView ad = main.findViewById(R.id.ad_fragment_home);
        // let the list lay out its rows and the image loader fill the advert and the row icons
        waitFor("home tab from the server", () -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (hot.getAdapter() == null || ad.getDrawable() == null || hot.getChildCount() == 0) {
                return false;
            }
            for (int i = 0; i < hot.getChildCount(); i++) {
                if (((ImageView) hot.getChildAt(i).findViewById(R.id.icon_item_vip_list)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-home.png\nVisible text:");
        print(screen);
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
