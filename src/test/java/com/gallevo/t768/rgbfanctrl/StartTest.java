/*
 * Robolectric tests of Gallevo_logo_Page, the launch page, run once with Wi-Fi reported connected
 * and once disconnected. With Wi-Fi the page stores the display size and, after at least three
 * seconds, starts MainActivity and finishes. Without Wi-Fi it starts nothing and shows an alert
 * whose OK button finishes the page.
 */
package com.gallevo.t768.rgbfanctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The launcher page saves the screen size, then opens the controller list or warns. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Gallevo_logo_Page launch(boolean wifi) {
        // The network info is set before the activity is built, so the page's Wi-Fi check sees
        // this state. Arguments follow ShadowNetworkInfo.newInstance: state, type, subtype 0,
        // available, then connected.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        return Robolectric.buildActivity(Gallevo_logo_Page.class).setup().get();
    }

    @Test
    public void withWifiOpensTheControllerListAfterThreeSeconds() throws Exception {
        long launched = System.currentTimeMillis();
        Gallevo_logo_Page page = launch(true);
        // The stored width and height must equal the display metrics exactly.
        assertEquals(page.getResources().getDisplayMetrics().widthPixels, lib.readUserDeviceWidth(page));
        assertEquals(page.getResources().getDisplayMetrics().heightPixels, lib.readUserDeviceHeight(page));

        TestHost.await("the page to hand over", page::isFinishing);
        // Measured from before launch, so any hand-over sooner than 3000 ms fails.
        assertTrue(System.currentTimeMillis() - launched >= 3000);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutWifiAsksForWifiAndOkCloses() throws Exception {
        Gallevo_logo_Page page = launch(false);
        TestHost.await("the Wi-Fi alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Please connect to WI-FI"));
        // No next activity may have been started while the alert is up.
        assertNull(shadowOf(page).peekNextStartedActivity());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.await("OK to close the page", page::isFinishing);
    }
}
