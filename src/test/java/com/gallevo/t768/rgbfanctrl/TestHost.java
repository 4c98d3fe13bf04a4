package com.gallevo.t768.rgbfanctrl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.gallevo.t768.device.T768Controller;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Plays the parts of Android that Robolectric leaves to the tests. */
final class TestHost {

    private TestHost() {
    }

    /** Runs the main looper until the condition holds, failing after a few seconds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 6000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after the condition, so a condition that already holds never times out;
            // the sleep gives the socket threads time between looper runs.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void awaitMessage(T768Controller controller, String message) throws InterruptedException {
        await(message, () -> controller.received().contains(message));
    }

    /** Stops the controller, and destroys the screen's SocketService as Android would. */
    static void close(T768Controller controller, RGBFanCtrl screen) throws Exception {
        controller.stop();
        if (screen != null) {
            screen.mBoundService.onDestroy();
        }
    }

    /**
     * Starts the controller and opens RGBFanCtrl connected to it, on the screen size that
     * Gallevo_logo_Page saves at start.
     */
    static ActivityController<RGBFanCtrl> openControlScreen(T768Controller controller) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        lib.saveUserDeviceWidth(app, screen.widthPixels);
        lib.saveUserDeviceHeight(app, screen.heightPixels);
        // The controller must be listening before the screen opens, because the service dials it
        // before onBind is delivered.
        controller.start();
        // MainActivity is only built, never created, just to ask it for the address.
        String ip = Robolectric.buildActivity(MainActivity.class).get().getipaddress();
        return openControlScreen(new Intent(app, RGBFanCtrl.class).putExtra("ip", ip));
    }

    /**
     * Opens RGBFanCtrl with the intent that MainActivity started, and runs the SocketService it
     * starts and binds as Android would: onCreate, onStartCommand with the started intent, then
     * onBind with the bound one, which Android delivers later: here once the controller's greeting
     * has come in, so the service must dial the IP it was started with.
     */
    static ActivityController<RGBFanCtrl> openControlScreen(Intent screen) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create();
        // Must come before setup(), where RGBFanCtrl binds, so that its connection receives the
        // LocalBinder of this same service object that the test starts below.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocketService.class), service.get().new LocalBinder());
        ActivityController<RGBFanCtrl> activity = Robolectric.buildActivity(RGBFanCtrl.class, screen).setup();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Index 0 is taken as the startService intent and index 1 as the bindService one, so
        // RGBFanCtrl must start the service before binding it.
        service.withIntent(started.get(0)).startCommand(0, 1);
        await("the greeting from " + screen.getStringExtra("ip"), () -> !service.get().chars.isEmpty());
        service.get().onBind(started.get(1));
        return activity;
    }
}
