/*
 * Robolectric tests of the controller list in MainActivity, the SocketService behind the control
 * screen, and the two ways of connecting. A scan counts as finished once its progress dialog
 * exists and is no longer showing. A test reruns the scan by clearing that field and tapping
 * search. The tests stand up either the T768Controller or a bare ServerSocket on the controller's
 * port that sends a partial reply, and check the list, the time a scan takes, whether the app
 * closes the socket and whether any background thread crashes. The connection tests follow the
 * activity intent MainActivity starts into the control screen and prove the link by waiting for
 * the "427" the music play button sends.
 */
package com.gallevo.t768.rgbfanctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevo.t768.device.T768Controller;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Find the controllers on the LAN, connect from the list or by a typed IP. */
@RunWith(RobolectricTestRunner.class)
public class FindAndConnectTest {

    /**
     * The second argument is the name the scan shows in the row.
     */
    private final T768Controller controller = new T768Controller("7", "T768 Desk", 2);
    private RGBFanCtrl screen;

    @After
    public void stop() throws Exception {
        TestHost.close(controller, screen);
    }

    private static MainActivity scanned(MainActivity activity) throws InterruptedException {
        // The wait is on the dialog finishing, not on the list contents, because a scan that finds
        // nothing must also end.
        TestHost.await("the scan", () -> activity.progressDialog != null && !activity.progressDialog.isShowing());
        return activity;
    }

    private static MainActivity openList() throws InterruptedException {
        // setup takes the activity through create, start and resume, which starts the first scan.
        return scanned(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void scanListsTheControllerByNameAndIp() throws Exception {
        MainActivity activity = openList();
        // This first scan runs before the controller starts, so it must find nothing.
        assertEquals(0, activity.listView.getCount());

        controller.start();
        // Without this reset, the already-dismissed dialog from the first scan would satisfy
        // scanned at once.
        activity.progressDialog = null;
        activity.findViewById(R.id.main_text_search).performClick();
        scanned(activity);
        assertEquals(1, activity.listView.getCount());
        View row = activity.main_list_adapter.getView(0, null, activity.listView);
        assertEquals("T768 Desk", ((TextView) row.findViewById(R.id.main_list_text_name)).getText().toString());
        // The row's IP equals the phone's own address because the controller listens on this same
        // machine.
        assertEquals(activity.getipaddress(), ((TextView) row.findViewById(R.id.main_list_text_ip)).getText().toString());
    }

    @Test
    public void aControllerThatHangsUpBeforeItsNameEndsIsNotListed() throws Exception {
        // Binding the controller port itself makes the scan reach this server, since the
        // controller is never started here. The reply is cut off before its end, and the socket
        // closes when the thread leaves its try block.
        try (ServerSocket halfway = new ServerSocket(T768Controller.PORT)) {
            Thread answer = new Thread(() -> {
                try (Socket client = halfway.accept()) {
                    client.getOutputStream().write("7!T768 De".getBytes());
                } catch (Exception ignored) {
                    // the test fails on the list instead
                }
            });
            answer.start();
            MainActivity activity = openList();
            // Joining first guarantees the partial reply was written and the socket closed before
            // the list is checked.
            answer.join();
            assertEquals(0, activity.listView.getCount());
        }
    }

    @Test
    public void aControllerThatNeverEndsItsNameNeitherHoldsTheScanNorStaysConnected() throws Exception {
        // This server keeps the socket open after the partial reply. A read returning -1 within 8
        // s means the app closed its end. The scan must finish in under 4 s, well inside that
        // timeout, so a scan that waited for the rest of the name fails here. The one-element
        // array lets the thread hand its result out of the lambda.
        try (ServerSocket silent = new ServerSocket(T768Controller.PORT)) {
            boolean[] closedByApp = {false};
            Thread answer = new Thread(() -> {
                try (Socket client = silent.accept()) {
                    client.getOutputStream().write("7!T768 De".getBytes());
                    client.setSoTimeout(8000);
                    closedByApp[0] = client.getInputStream().read() == -1;
                } catch (Exception ignored) {
                    // the test fails on closedByApp instead
                }
            });
            answer.start();
            long started = System.currentTimeMillis();
            MainActivity activity = openList();
            assertTrue(System.currentTimeMillis() - started < 4000);
            answer.join();
            assertTrue(closedByApp[0]);
            assertEquals(0, activity.listView.getCount());
        }
    }

    /** MainActivity on a phone with no site-local address, as with Wi-Fi off. */
    public static class WithoutAnAddress extends MainActivity {
        @Override
        public String getipaddress() {
            return null;
        }
    }

    @Test
    public void withoutAnAddressTheScanFindsNothingAndNothingCrashes() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            MainActivity activity = scanned(Robolectric.buildActivity(WithoutAnAddress.class).setup().get());
            assertEquals(0, activity.listView.getCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }

    private static boolean reading() {
        // True while any live thread has a frame in a class whose name ends in
        // "SocketService$connectSocket".
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().endsWith("SocketService$connectSocket"));
    }

    @Test
    public void theServiceLetsGoOfAConnectionThatIsReplacedOrEnds() throws Exception {
        controller.start();
        MainActivity activity = openList();
        Intent started = new Intent(activity, RGBFanCtrl.class).putExtra("ip", activity.getipaddress());
        screen = TestHost.openControlScreen(started).get();
        SocketService service = screen.mBoundService;
        Socket first = service.socket;
        service.clearInputStreamBuff();
        service.onStartCommand(started, 0, 2);
        assertTrue(first.isClosed());
        TestHost.await("the greeting on the new connection", () -> !service.chars.isEmpty());

        controller.stop();
        TestHost.await("the service to stop reading", () -> !reading());
    }

    @Test
    public void tappingAListedControllerConnectsToIt() throws Exception {
        controller.start();
        MainActivity activity = openList();
        ListView list = activity.listView;
        list.performItemClick(activity.main_list_adapter.getView(0, null, list), 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RGBFanCtrl.class.getName(), started.getComponent().getClassName());
        screen = TestHost.openControlScreen(started).get();
        screen.findViewById(R.id.RGB_ctr_btn_music_play).performClick();
        TestHost.awaitMessage(controller, "427");
    }

    @Test
    public void connectingToATypedIpConnectsToIt() throws Exception {
        controller.start();
        MainActivity activity = openList();
        ((EditText) activity.findViewById(R.id.main_editText)).setText(activity.getipaddress());
        activity.findViewById(R.id.main_img_connect).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getipaddress(), started.getStringExtra("ip"));
        screen = TestHost.openControlScreen(started).get();
        screen.findViewById(R.id.RGB_ctr_btn_music_play).performClick();
        TestHost.awaitMessage(controller, "427");
    }
}
