/*
 * Robolectric tests that open the RGBFanCtrl screen against a running T768Controller, act on its
 * views and wait for the exact command strings the controller receives. Each test opens the screen
 * through TestHost, taps buttons or sends raw touch events, and checks either the received
 * messages or the colours the screen paints afterwards. Commands that follow a colour, brightness,
 * fan or mode change end in a sixteen-character box mark, which stays all zeros until boxes are
 * chosen in the drawer. The @After step closes the controller and the screen, so no test leaves
 * either running.
 */
package com.gallevo.t768.rgbfanctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.gallevo.t768.device.T768Controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The control screen, RGBFanCtrl, connected to the controller stand-in: colour, brightness, fan speed, modes, fans, boxes, profiles. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

    /**
     * The box mark carried when no control box is chosen. Choosing only the second box in the
     * drawer turns it into "[0100000000000000]", with a 1 at index 1.
     */
    private static final String NO_BOXES = "[0000000000000000]";

    /**
     * The drawer test expects exactly the first three box flags to become touchable, which matches
     * the 3 given here.
     */
    private final T768Controller controller = new T768Controller("1", "T768", 3);
    private RGBFanCtrl screen;

    /**
     * Runs after every test, including colourHexIsTwoUpperCaseDigits, which never opens a screen
     * and leaves screen unset.
     */
    @After
    public void stop() throws Exception {
        TestHost.close(controller, screen);
    }

    private void tap(int id) {
        // performClick runs the view's click listener on the test thread before it returns.
        screen.findViewById(id).performClick();
    }

    private void expect(String message) throws InterruptedException {
        // Each test uses this as the point where the named command must have reached the
        // controller.
        TestHost.awaitMessage(controller, message);
    }

    private static int color(GradientDrawable shape) {
        // Reads the fill a GradientDrawable was given through its ColorStateList's default colour,
        // which is how the tests compare button shapes.
        return shape.getColor().getDefaultColor();
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and the event time are both "now", and the meta state is 0. The event is
        // dispatched straight to the view, not through the window.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Touches the wheel at (x, y) and returns the colour the screen sent. */
    private int touchWheel(float x, float y) throws InterruptedException {
        // The pixel is read from the drawing cache before touching, so the expected command uses
        // the colour the screen samples. Callers must have called buildDrawingCache first. With
        // only fan 2 selected and a pure red pixel, the expected text is "32 52 02 00 FF 00 00
        // [0000000000000000]", with a space before the mark. The returned colour always has full
        // alpha because Color.rgb sets it.
        int pixel = screen.img_color.getDrawingCache().getPixel((int) x, (int) y);
        touch(screen.img_color, MotionEvent.ACTION_DOWN, x, y);
        String sent = String.format("32 52 0%d 00 %02X %02X %02X " + NO_BOXES, mask(),
                Color.red(pixel), Color.green(pixel), Color.blue(pixel));
        expect(sent);
        return Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
    }

    private int mask() {
        // Fan 1 adds 1, fan 2 adds 2 and fan 3 adds 4, so fans 1 and 3 give 5. That is the 5 in
        // "075" below, and it is the one digit after the literal 0 in touchWheel's format.
        return (screen.btn_select_flag[0] ? 1 : 0) + (screen.btn_select_flag[1] ? 2 : 0)
                + (screen.btn_select_flag[2] ? 4 : 0);
    }

    /**
     * NATIVE graphics mode gives the wheel bitmap real pixels, so two points on it can differ.
     * With fan 2 selected, the last colour touched fills fan 2's shape and becomes the end of the
     * brightness bar's black-to-colour gradient, while the unselected fan 1 stays grey.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourWheelSendsTheTouchedColourAndRecolours() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        tap(R.id.RGB_ctrl_view_fanctrl02);
        screen.img_color.buildDrawingCache();
        int size = screen.img_color.getWidth();
        // Both coordinates are derived from the width, so the points are a quarter in from the
        // left at mid height and mid width three quarters down.
        int left = touchWheel(size / 4f, size / 2f);
        int bottom = touchWheel(size / 2f, size * 3 / 4f);
        assertNotEquals(left, bottom);

        assertEquals(bottom, color(screen.btnShape02));
        assertEquals(Color.parseColor("#CACACA"), color(screen.btnShape01));
        LayerDrawable bar = (LayerDrawable) screen.seekbar.getProgressDrawable();
        assertArrayEquals(new int[]{Color.BLACK, bottom}, ((GradientDrawable) bar.getDrawable(1)).getColors());
    }

    /**
     * With fan 1 selected the mask is 1, so progress 57 becomes "20" + "1" + " 57" followed by the
     * mark.
     */
    @Test
    public void brightnessBarSendsItsLevel() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        tap(R.id.RGB_ctrl_view_fanctrl01);
        screen.seekbar.setProgress(57);
        expect("201 57" + NO_BOXES);
    }

    /**
     * Progress 100 is sent as "99", 5 is padded to "05" and 0 to "00", all with mask 0 because no
     * fan is tapped. Waiting for the last message first ensures all three have arrived before the
     * list is compared in order.
     */
    @Test
    public void brightnessIsTwoDigitsWithItsEndsAt00And99() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        screen.seekbar.setProgress(100);
        screen.seekbar.setProgress(5);
        screen.seekbar.setProgress(0);
        expect("200 00" + NO_BOXES);
        assertEquals(List.of("200 99" + NO_BOXES, "200 05" + NO_BOXES, "200 00" + NO_BOXES),
                controller.received().subList(0, 3));
    }

    /** Drags the fan bar to the given share of its width and returns the progress it snapped to. */
    private int dragFanBar(float share) {
        // The share is taken of the track between the paddings, and 0.5 lands mid-track. DOWN then
        // MOVE makes the bar treat the touch as a drag, and the progress it returns is already
        // snapped.
        SeekBar bar = screen.seekbar_fan;
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
        return bar.getProgress();
    }

    /** Lets go of the fan bar where its snapped thumb stands. */
    private void releaseFanBar() {
        SeekBar bar = screen.seekbar_fan;
        // Releasing at the thumb's own position, with progress read as a share of 100, keeps the
        // UP event from moving it to a new step.
        float x = bar.getPaddingLeft() + bar.getProgress() / 100f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    /**
     * Dragging to 0.57 snaps to 60, and nothing is sent during the 200 ms hold. On release, fan 3
     * gives mask 4, so the command is "304" plus the step number: 60 / 20 = 3, sent as "03".
     */
    @Test
    public void fanBarSnapsToAStepAndSendsOnRelease() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        tap(R.id.RGB_ctrl_view_fanctrl03);
        assertEquals(60, dragFanBar(0.57f));
        Thread.sleep(200);
        assertTrue(controller.received().isEmpty());
        releaseFanBar();
        expect("304 03" + NO_BOXES);
    }

    /**
     * Six steps, 0 to 100 by 20, with edges at 10%, 30%, 50%, 70% and 90% of the track. A share
     * exactly on an edge takes the lower step: 0.1 gives 0, 0.5 gives 40 and 0.9 gives 80.
     * Releasing at 100 sends step 5 as "05" with mask 0.
     */
    @Test
    public void fanBarStepsAreSixWithTheirEdges() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        assertEquals(0, dragFanBar(0.1f));
        assertEquals(20, dragFanBar(0.11f));
        assertEquals(40, dragFanBar(0.5f));
        assertEquals(80, dragFanBar(0.9f));
        assertEquals(100, dragFanBar(0.91f));
        releaseFanBar();
        expect("300 05" + NO_BOXES);
    }

    @Test
    public void fanBarTappedWhereItStandsSendsThatLevel() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        SeekBar bar = screen.seekbar_fan;
        // A DOWN at the left edge with no MOVE, then a release, still sends a level: step 0 as
        // "00".
        touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), bar.getHeight() / 2f);
        releaseFanBar();
        expect("300 00" + NO_BOXES);
    }

    /**
     * The codes are on/off 07, flash 01, silent 05 and RGB 02, each followed by mask 0. The chosen
     * button's shape turns black and the one chosen before turns white. A second tap on RGB sends
     * 08 instead and leaves its shape white, as the list of three-character prefixes shows.
     */
    @Test
    public void modeButtonsSendTheirCodesAndMoveTheHighlight() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        tap(R.id.RGB_ctr_onoff);
        expect("070" + NO_BOXES);
        assertEquals(Color.BLACK, color(screen.ctr_onoff_shape));
        tap(R.id.RGB_ctr_flish);
        expect("010" + NO_BOXES);
        assertEquals(Color.WHITE, color(screen.ctr_onoff_shape));
        assertEquals(Color.BLACK, color(screen.ctr_flish_shape));
        tap(R.id.RGB_ctr_silent);
        expect("050" + NO_BOXES);
        assertEquals(Color.BLACK, color(screen.ctr_silent_shape));
        tap(R.id.RGB_ctr_rgb);
        tap(R.id.RGB_ctr_rgb);
        expect("080" + NO_BOXES);
        assertEquals(List.of("070", "010", "050", "020", "080"),
                controller.received().stream().map(m -> m.substring(0, 3)).toList());
        assertEquals(Color.WHITE, color(screen.ctr_rgb_shape));
    }

    /**
     * Tapping fans 1 and 3 gives mask 5 and paints fan 1 red. Tapping fan 1 again drops the mask
     * to 4 and greys fan 1's shape, while fan 3 stays red.
     */
    @Test
    public void fanButtonsToggleAndMakeTheMask() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        tap(R.id.RGB_ctrl_view_fanctrl01);
        tap(R.id.RGB_ctrl_view_fanctrl03);
        tap(R.id.RGB_ctr_onoff);
        expect("075" + NO_BOXES);
        assertEquals(Color.RED, color(screen.btnShape01));

        tap(R.id.RGB_ctrl_view_fanctrl01);
        tap(R.id.RGB_ctr_onoff);
        expect("074" + NO_BOXES);
        assertEquals(Color.parseColor("#CACACA"), color(screen.btnShape01));
        assertEquals(Color.RED, screen.text_select01.getCurrentTextColor());
        assertEquals(Color.RED, color(screen.btnShape03));
    }

    @Test
    public void controlBoxesAreAskedForMarkedAndChosen() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        // The title image sends "000" with no box mark, opens the start-side drawer and makes
        // boxes 1 to 3 touchable. Box 3 is tapped twice, so only box 2 stays chosen. After OK
        // closes the drawer, the next command carries a 1 at index 1 of the mark.
        tap(R.id.RGB_ctrl_text_titleBat_img);
        expect("000");
        assertTrue(screen.mDrawerLayout.isDrawerOpen(Gravity.START));
        assertArrayEquals(new Boolean[]{true, true, true, false}, Arrays.copyOf(RGBFanCtrl.ctrlBox_canTouch_flag, 4));

        tap(R.id.RGB_ctr_navigation_list_02);
        tap(R.id.RGB_ctr_navigation_list_03);
        tap(R.id.RGB_ctr_navigation_list_03);
        assertEquals(Color.WHITE, ((Button) screen.findViewById(R.id.RGB_ctr_navigation_list_02)).getCurrentTextColor());
        tap(R.id.RGB_ctr_navigation_ok);
        assertFalse(screen.mDrawerLayout.isDrawerOpen(Gravity.START));
        tap(R.id.RGB_ctr_silent);
        expect("050[0100000000000000]");
    }

    @Test
    public void aRecycledControlBoxRowShowsAndSetsItsOwnBox() {
        // The box flags are static, so they are cleared first to make this test's result depend
        // only on the line below.
        Arrays.fill(RGBFanCtrl.ctrlBox_flag, false);
        RGBFanCtrl.ctrlBox_flag[1] = true;
        CtrlBox_list_adapter adapter = new CtrlBox_list_adapter(RuntimeEnvironment.getApplication());
        adapter.addData(new ArrayList<>(List.of(1, 2)));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // The row built for position 0 is passed back in as convertView for position 1. The row
        // must be reused and then show item 2's label, its checked state read from
        // ctrlBox_flag[1], and write its unchecking back to that same index.
        View row = adapter.getView(0, null, list);
        assertEquals(row, adapter.getView(1, row, list));
        CheckBox box = row.findViewById(R.id.left_menu_text_01);
        assertEquals("控制盒 2", box.getText().toString());
        assertTrue(box.isChecked());
        box.setChecked(false);
        assertArrayEquals(new Boolean[]{false, false}, Arrays.copyOf(RGBFanCtrl.ctrlBox_flag, 2));
    }

    /**
     * Tapping the second profile button sends "42602" and saving sends "42702". After the fans are
     * recoloured on the wheel and the profile is saved, a later wheel change is undone by tapping
     * the profile button again: fan 1 gets the first colour, fan 2 the second and fan 3 black.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedProfileComesBackAndRecoloursTheFans() throws Exception {
        screen = TestHost.openControlScreen(controller).get();
        screen.img_color.buildDrawingCache();
        int size = screen.img_color.getWidth();
        tap(R.id.RGB_ctr_navigation_btn_02);
        expect("42602" + NO_BOXES);
        tap(R.id.RGB_ctrl_view_fanctrl02);
        tap(R.id.RGB_ctrl_view_fanctrl03);
        int first = touchWheel(size / 4f, size / 2f);
        tap(R.id.RGB_ctrl_view_fanctrl01);
        tap(R.id.RGB_ctrl_view_fanctrl02);
        int second = touchWheel(size / 2f, size * 3 / 4f);
        tap(R.id.RGB_ctr_save);
        expect("42702" + NO_BOXES);

        tap(R.id.RGB_ctrl_view_fanctrl01);
        touchWheel(size * 3 / 4f, size / 2f);
        tap(R.id.RGB_ctr_navigation_btn_02);
        assertEquals(first, color(screen.btnShape01));
        assertEquals(second, color(screen.btnShape02));
        assertEquals(Color.BLACK, color(screen.btnShape03));
    }

    @Test
    public void colourHexIsTwoUpperCaseDigits() {
        // The activity is built with new and given no lifecycle, which is enough for this method
        // because it works only on its argument. For example, 16 gives "10" and 171 gives "AB".
        RGBFanCtrl ctrl = new RGBFanCtrl();
        assertEquals(List.of("00", "05", "10", "AB", "FF"),
                List.of(ctrl.intohex(0), ctrl.intohex(5), ctrl.intohex(16), ctrl.intohex(171), ctrl.intohex(255)));
    }
}
