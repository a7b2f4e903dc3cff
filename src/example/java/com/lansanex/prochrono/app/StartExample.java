package com.lansanex.prochrono.app;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.chrono.ChronographStandIn;
import stubs.weather.WeatherService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run in Robolectric, its host here: the manifest's Application and launcher
 * (HomeActivity), with the stand-in chronograph and weather service running. Writes a PNG of the
 * home screen and prints the title and the drawer's rows.
 * Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChronographStandIn.ShadowAdapter.class, ChronographStandIn.ShadowDevice.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        WeatherService weather = new WeatherService();
        weather.start();
        ChronographStandIn.install();
        // The host's Bluetooth is switched on, as on a phone.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

            System.out.println("Title: " + home.getSupportActionBar().getTitle());
            System.out.println("Drawer rows:");
            ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                View row = drawer.getAdapter().getView(i, null, drawer);
                TextView title = row.findViewById(R.id.title);
                TextView value = row.findViewById(R.id.menuValue);
                if (title != null) {
                    System.out.println("  " + title.getText()
                            + (value != null && value.getVisibility() == View.VISIBLE ? "  [" + value.getText() + "]" : ""));
                }
            }

            // The drawer opens by itself on the first start; the user closes it to see the lists.
            ((DrawerLayout) home.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
            shadowOf(Looper.getMainLooper()).idle();
            View screen = home.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            weather.stop();
        }
    }
}
