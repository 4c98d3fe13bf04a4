/*
 * Drives a networked fan and light controller through a bound SocketService. It sizes its views
 * against the screen width and turns color-wheel touches, the two seekbars, the mode buttons, the
 * box grid and the profile buttons into text commands sent through the service. sendMessage writes
 * a mask of the three selected fan buttons into type 0 and type 1 commands, and every command it
 * builds ends with the 16 box flags. Opening the drawer and loading a profile both clear the
 * service's input buffer, send a request, sleep 500 ms on a worker thread that the main thread
 * joins, and then parse the reply. A playing track or the microphone feeds audio levels to the
 * service as "06 " commands; every send reads mBoundService without a null check, so the service
 * must already be connected.
 */
package com.gallevo.t768.rgbfanctrl;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import static android.graphics.Color.rgb;

/**
 * Keeps all of its state in fields shared by the XML click handlers, the listeners set up in
 * initDrawerLayout and two worker threads that the main thread joins before it reads their
 * results.
 */
public class RGBFanCtrl extends Activity {

    private static final String TAG = "RGBFanCtrl";
    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    ImageView img_title_img, img_title, img_onoff, img_save, img_RGB, img_flish, img_color, img_silent, img_music, img_mic;
    ImageView img_select01, img_select02, img_select03, img_RGB_shape;
    ListView navList;
    View btn_select01, btn_select02, btn_select03, view_ctr_onoff, view_ctr_silent, view_ctr_rgb, view_ctr_flish, view_line_01;
    TextView text_select01, text_select02, text_select03, text_titleBar, text_music_title;
    /**
     * Each shape is the background drawable taken from a layout view, so calling setColor or
     * setStroke on it recolors that view in place with no further lookup.
     */
    GradientDrawable btnShape01, btnShape02, btnShape03, btnShape_rgb, ctr_onoff_shape, ctr_silent_shape, ctr_rgb_shape, ctr_flish_shape;
    SeekBar seekbar, seekbar_fan;
    GradientDrawable seekbar_color;
    Button nav_list_01, nav_list_02, nav_list_03, nav_list_04, nav_list_05, nav_list_06, nav_list_07, nav_list_08, nav_list_09, nav_list_10, nav_list_11, nav_list_12, nav_list_13, nav_list_14, nav_list_15, nav_list_16,
            img_music_play, img_music_stop, img_music_before, img_music_next,
            nav_btn_01, nav_btn_02, nav_btn_03, nav_btn_04, nav_btn_05, nav_OK;
    LinearLayout lin01, nav_lin;
    RelativeLayout rel01, rel02, rel03;
    private Socket socket;
    public ArrayList<String> CtrlBox_list;
    /**
     * Set only by doBindService and doUnbindService; doUnbindService reads it to call
     * unbindService at most once per bind.
     */
    Boolean mIsBound;

    /**
     * Request codes handed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 101;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 100;


    /**
     * One flag per box, indexed 0 to 15 to match nav_list_01 to nav_list_16; the array is static,
     * so every instance shares it and other classes can read or write it through the static
     * accessors. initData resets every entry to false on each onCreate.
     */
    static Boolean[] ctrlBox_flag = new Boolean[16];
    /**
     * Set true for each box index the controller reports as present when the drawer opens; only
     * initData resets these entries to false.
     */
    static Boolean[] ctrlBox_canTouch_flag = new Boolean[16];
    /**
     * Indices of the boxes listed in the last drawer-open reply. A worker thread fills the list,
     * and the main thread reads it in setctrlBox only after join returns.
     */
    ArrayList<Integer> chars = new ArrayList();
    SocketService mBoundService;
    CtrlBox_list_adapter ctrlBox_list_adapter;
    /**
     * Current player for the selected song; null when nothing is loaded or after play_music_stop.
     */
    MediaPlayer mpObject;
    public ArrayList<String> songList = new ArrayList<String>();
    /**
     * Position in songList of the song that is playing; doNext and doPrev keep it between 0 and
     * size minus 1.
     */
    private int song_index = 0;
    /**
     * Selection state of the three fan buttons; sendMessage turns entry i into bit i of the mask
     * it sends.
     */
    Boolean[] btn_select_flag = new Boolean[3];
    /**
     * Profile number from 1 to 5 set by the last profile button pressed; RGB_save sends it back,
     * and it is 1 until a profile is loaded.
     */
    private Integer profile_count = 1;
    private boolean isPause;
    /**
     * Records parsed from a profile reply, in reply order; only their color fields are read here.
     */
    Member Member1, Member2, Member3;
    /**
     * Color per fan button as [button][red, green, blue], each a 0 to 255 channel.
     */
    Integer[][] Btn_color = new Integer[3][3];
    /**
     * Folder or .mp3 path returned by the picker; while it is non-null, gotoMusic stops playback
     * instead of opening the picker.
     */
    public String music_path = null;
    public String ip_address = null;
    /**
     * Visualizer rates are in milliHertz; music_Visualizer captures at half of this maximum.
     */
    final int maxCR = Visualizer.getMaxCaptureRate();
    Visualizer mVisualizer;
    /**
     * Toggle states that change_ctrl_shape flips on each press of the on/off, blink and RGB
     * buttons.
     */
    Boolean is_on = true, Blink_on = true, RGB_on = true;
    MediaRecorder recorder = new MediaRecorder();
    private AudioRecord ar = null;
    /**
     * true means levels come from a Visualizer on the playing track, false means they come from
     * the microphone via AudioRecord.
     */
    Boolean music_mic_flag = true;
    /**
     * Buffer size from AudioRecord.getMinBufferSize, in bytes; RecorderTask also uses it as the
     * number of shorts to read.
     */
    private int minSize;
    Timer mic_timer;


    /**
     * Android calls both callbacks on the main thread; mBoundService stays null from creation
     * until onServiceConnected runs.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mBoundService = ((SocketService.LocalBinder) service).getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            Log.d(TAG, "onServiceDisconnected");
            mBoundService = null;
        }
    };

    /**
     * Binding is asynchronous, so mBoundService is assigned later by onServiceConnected, not by
     * bindService itself.
     */
    private void doBindService() {
        Log.d(TAG, "doBindService...");
        Intent mintent = getIntent();
        // Reads the controller address from the launching intent; getExtras() must hold an "ip"
        // entry or this line throws.
        ip_address = mintent.getExtras().getString("ip");
        Intent intent = new Intent(this, SocketService.class);
        intent.putExtra("ip", ip_address);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        if (mBoundService != null) {
            mBoundService.IsBoundable();
        }
    }

    /**
     * 關閉Service
     **/
    private void doUnbindService() {
        // The flag keeps unbindService from being called a second time, which Android rejects for
        // a connection that is no longer bound.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rgb_fan_ctrl_layout);
        // Starting the service as well as binding to it keeps it running on its own terms rather
        // than only while this activity stays bound.
        startService(new Intent(this, SocketService.class).putExtra("ip", getIntent().getExtras().getString("ip")));
        doBindService();

        rel01 = (RelativeLayout) findViewById(R.id.RGB_ctrl_rel01);
        rel02 = (RelativeLayout) findViewById(R.id.RGB_ctrl_rel02);
        rel03 = (RelativeLayout) findViewById(R.id.RGB_ctrl_rel03);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.RGB_ctrl_DrawerLayout);

        img_title = (ImageView) findViewById(R.id.RGB_ctrl_img_titleBar);
        // Sizes scale from a 1080-pixel-wide design: on a 720-pixel screen the bar is 720 * 150 /
        // 1080 = 100 pixels high. Integer math truncates before the value reaches the layout.
        RelativeLayout.LayoutParams textLin_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lib.readUserDeviceWidth(getApplicationContext()) * 150 / 1080);
        textLin_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        img_title.setLayoutParams(textLin_params);

        text_titleBar = (TextView) findViewById(R.id.RGB_ctrl_text_titleBat_text);
        RelativeLayout.LayoutParams text_titleBar_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        text_titleBar_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        text_titleBar_params.addRule(RelativeLayout.ALIGN_BOTTOM, img_title.getId());
        // Margins in this method are raw pixels and do not scale with screen width, unlike the
        // sizes.
        text_titleBar_params.setMargins(0, 0, 0, 50);
        text_titleBar.setLayoutParams(text_titleBar_params);

        img_title_img = (ImageView) findViewById(R.id.RGB_ctrl_text_titleBat_img);
        RelativeLayout.LayoutParams img_titleBar_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 52 / 1080, lib.readUserDeviceWidth(getApplicationContext()) * 83 / 1080);
        img_titleBar_params.addRule(RelativeLayout.ALIGN_PARENT_START);
        img_titleBar_params.addRule(RelativeLayout.ALIGN_BOTTOM, img_title.getId());
        img_titleBar_params.setMargins(20, 0, 0, 50);
        img_title_img.setLayoutParams(img_titleBar_params);

        // The middle fan button is laid out first because buttons 01 and 03 are placed START_OF
        // and END_OF it.
        btn_select02 = findViewById(R.id.RGB_ctrl_view_fanctrl02);
        RelativeLayout.LayoutParams lin_params2 = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) / 4, lib.readUserDeviceWidth(getApplicationContext()) * 100 / 1080);
        lin_params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lin_params2.setMargins(20, 20, 20, 20);
        btn_select02.setLayoutParams(lin_params2);
        // The cast requires the layout to give this view a shape drawable background;
        // changeBtnColor and change_btn_select recolor it later.
        btnShape02 = (GradientDrawable) btn_select02.getBackground();

        img_select02 = (ImageView) findViewById(R.id.RGB_ctrl_img_fanctrl02);
        RelativeLayout.LayoutParams lin_params02 = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 70 / 1080, lib.readUserDeviceWidth(getApplicationContext()) * 70 / 1080);
        lin_params02.addRule(RelativeLayout.ALIGN_START, btn_select02.getId());
        // Centers the 70-unit icon in a quarter-width button, less 10 pixels: on a 1080 screen,
        // 1080 / 4 / 2 - 70 / 2 - 10 = 135 - 35 - 10 = 90.
        lin_params02.setMargins(lib.readUserDeviceWidth(getApplicationContext()) / 4 / 2 - lib.readUserDeviceWidth(getApplicationContext()) * 70 / 1080 / 2 - 10, 35, 0, 0);
        img_select02.setLayoutParams(lin_params02);

        text_select02 = (TextView) findViewById(R.id.RGB_ctrl_text_fanctrl02);
        RelativeLayout.LayoutParams text_select_params02 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        text_select_params02.addRule(RelativeLayout.END_OF, img_select02.getId());
        text_select_params02.addRule(RelativeLayout.ALIGN_TOP, img_select02.getId());
        text_select_params02.addRule(RelativeLayout.ALIGN_BOTTOM, img_select02.getId());
        text_select_params02.setMargins(10, 0, 0, 0);
        text_select02.setLayoutParams(text_select_params02);

        btn_select01 = findViewById(R.id.RGB_ctrl_view_fanctrl01);
        RelativeLayout.LayoutParams lin_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) / 4, lib.readUserDeviceWidth(getApplicationContext()) * 100 / 1080);
        lin_params.addRule(RelativeLayout.START_OF, btn_select02.getId());
        lin_params.setMargins(0, 20, 0, 20);
        btn_select01.setLayoutParams(lin_params);
        btnShape01 = (GradientDrawable) btn_select01.getBackground();

        img_select01 = (ImageView) findViewById(R.id.RGB_ctrl_img_fanctrl01);
        RelativeLayout.LayoutParams lin_params01 = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 70 / 1080, lib.readUserDeviceWidth(getApplicationContext()) * 70 / 1080);
        lin_params01.addRule(RelativeLayout.ALIGN_START, btn_select01.getId());
        lin_params01.setMargins(lib.readUserDeviceWidth(getApplicationContext()) / 4 / 2 - lib.readUserDeviceWidth(getApplicationContext()) * 70 / 1080 / 2 - 10, 35, 0, 0);
        img_select01.setLayoutParams(lin_params01);

        text_select01 = (TextView) findViewById(R.id.RGB_ctrl_text_fanctrl01);
        RelativeLayout.LayoutParams text_select_params01 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        text_select_params01.addRule(RelativeLayout.END_OF, img_select01.getId());
        text_select_params01.addRule(RelativeLayout.ALIGN_TOP, img_select01.getId());
        text_select_params01.addRule(RelativeLayout.ALIGN_BOTTOM, img_select01.getId());
        text_select_params01.setMargins(10, 0, 0, 0);
        text_select01.setLayoutParams(text_select_params01);

        btn_select03 = findViewById(R.id.RGB_ctrl_view_fanctrl03);
        RelativeLayout.LayoutParams lin_params3 = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) / 4, lib.readUserDeviceWidth(getApplicationContext()) * 100 / 1080);
        lin_params3.addRule(RelativeLayout.END_OF, btn_select02.getId());
        lin_params3.setMargins(0, 20, 0, 20);
        btn_select03.setLayoutParams(lin_params3);
        btnShape03 = (GradientDrawable) btn_select03.getBackground();

        img_select03 = (ImageView) findViewById(R.id.RGB_ctrl_img_fanctrl03);
        RelativeLayout.LayoutParams lin_params03 = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 70 / 1080, lib.readUserDeviceWidth(getApplicationContext()) * 70 / 1080);
        lin_params03.addRule(RelativeLayout.ALIGN_START, btn_select03.getId());
        lin_params03.setMargins(lib.readUserDeviceWidth(getApplicationContext()) / 4 / 2 - lib.readUserDeviceWidth(getApplicationContext()) * 70 / 1080 / 2 - 10, 35, 0, 0);
        img_select03.setLayoutParams(lin_params03);

        text_select03 = (TextView) findViewById(R.id.RGB_ctrl_text_fanctrl03);
        RelativeLayout.LayoutParams text_select_params03 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        text_select_params03.addRule(RelativeLayout.END_OF, img_select03.getId());
        text_select_params03.addRule(RelativeLayout.ALIGN_TOP, img_select03.getId());
        text_select_params03.addRule(RelativeLayout.ALIGN_BOTTOM, img_select03.getId());
        text_select_params03.setMargins(10, 0, 0, 0);
        text_select03.setLayoutParams(text_select_params03);

        view_line_01 = findViewById(R.id.RGB_ctrl_line_title);
        // A one-pixel divider under the fan-button row; the color wheel and the on/off and save
        // buttons sit BELOW it.
        RelativeLayout.LayoutParams view_line_01_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        view_line_01_params.addRule(RelativeLayout.BELOW, rel02.getId());
        view_line_01_params.setMargins(0, 0, 0, 50);
        view_line_01.setLayoutParams(view_line_01_params);

        img_RGB_shape = (ImageView) findViewById(R.id.RGB_ctrl_img_rgbShape);
        btnShape_rgb = (GradientDrawable) img_RGB_shape.getBackground();

        img_color = (ImageView) findViewById(R.id.RGB_ctrl_img03);
        // The color wheel is 669/1200 of the width, so 602 pixels square on a 1080 screen; its
        // padding is part of the area the touch listener samples.
        RelativeLayout.LayoutParams img_color_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 669 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 669 / 1200);
        img_color_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        img_color_params.addRule(RelativeLayout.BELOW, view_line_01.getId());
        img_color_params.setMargins(0, 0, 0, 50);
        img_color.setPadding(20, 20, 20, 20);
        img_color.setLayoutParams(img_color_params);

        img_onoff = (ImageView) findViewById(R.id.RGB_ctr_onoff);
        // Mode buttons are 176/1200 of the width, 158 pixels on a 1080 screen; on/off sits flush
        // left and save flush right under the divider.
        RelativeLayout.LayoutParams img_onoff_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200);
        img_onoff_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        img_onoff_params.addRule(RelativeLayout.BELOW, view_line_01.getId());
        img_onoff_params.setMargins(20, 0, 0, 0);
        img_onoff.setLayoutParams(img_onoff_params);

        view_ctr_onoff = findViewById(R.id.RGB_view_ctr_onoff);
        ctr_onoff_shape = (GradientDrawable) view_ctr_onoff.getBackground();

        img_save = (ImageView) findViewById(R.id.RGB_ctr_save);
        RelativeLayout.LayoutParams img_save_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200);
        img_save_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        img_save_params.addRule(RelativeLayout.BELOW, view_line_01.getId());
        img_save_params.setMargins(0, 0, 20, 0);
        img_save.setLayoutParams(img_save_params);

        img_flish = (ImageView) findViewById(R.id.RGB_ctr_flish);
        RelativeLayout.LayoutParams img_flish_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200);
        img_flish_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        img_flish_params.addRule(RelativeLayout.BELOW, img_color.getId());
        img_flish_params.setMargins(50, 0, 50, 50);
        img_flish.setLayoutParams(img_flish_params);

        view_ctr_flish = findViewById(R.id.RGB_view_ctr_flish);
        ctr_flish_shape = (GradientDrawable) view_ctr_flish.getBackground();

        img_RGB = (ImageView) findViewById(R.id.RGB_ctr_rgb);
        RelativeLayout.LayoutParams img_RGB_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200);
        img_RGB_params.addRule(RelativeLayout.BELOW, img_color.getId());
        // RGB and silent sit START_OF and END_OF the blink button, so the blink button has to be
        // centered first for the row to line up.
        img_RGB_params.addRule(RelativeLayout.START_OF, img_flish.getId());
        img_RGB.setLayoutParams(img_RGB_params);

        view_ctr_rgb = findViewById(R.id.RGB_view_ctr_rgb);
        ctr_rgb_shape = (GradientDrawable) view_ctr_rgb.getBackground();

        img_silent = (ImageView) findViewById(R.id.RGB_ctr_silent);
        RelativeLayout.LayoutParams img_silent_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200);
        img_silent_params.addRule(RelativeLayout.BELOW, img_color.getId());
        img_silent_params.addRule(RelativeLayout.END_OF, img_flish.getId());
        img_silent.setLayoutParams(img_silent_params);

        view_ctr_silent = findViewById(R.id.RGB_view_ctr_silent);
        ctr_silent_shape = (GradientDrawable) view_ctr_silent.getBackground();

        seekbar = (SeekBar) findViewById(R.id.RGB_ctr_seek_01);
        seekbar_fan = (SeekBar) findViewById(R.id.RGB_ctr_seek_02);

        img_music = (ImageView) findViewById(R.id.RGB_ctr_btn_music);
        RelativeLayout.LayoutParams img_music_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200);
        img_music_params.addRule(RelativeLayout.ALIGN_PARENT_END);
        img_music_params.setMargins(20, 20, 40, 20);
        img_music.setLayoutParams(img_music_params);

        img_mic = (ImageView) findViewById(R.id.RGB_ctr_btn_mic);
        RelativeLayout.LayoutParams img_mic_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 176 / 1200);
        img_mic_params.addRule(RelativeLayout.ALIGN_PARENT_START);
        img_mic_params.setMargins(40, 20, 20, 20);
        img_mic.setLayoutParams(img_mic_params);

        img_music_before = (Button) findViewById(R.id.RGB_ctr_btn_music_before);
        // Transport buttons are chained with END_OF: before, play, next, stop.
        RelativeLayout.LayoutParams img_music_before_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 55 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 58 / 1200);
        img_music_before_params.setMargins(100, 0, 100, 0);
        img_music_before.setLayoutParams(img_music_before_params);

        img_music_play = (Button) findViewById(R.id.RGB_ctr_btn_music_play);
        RelativeLayout.LayoutParams img_music_play_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 62 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 72 / 1200);
        img_music_play_params.setMargins(0, 0, 100, 0);
        img_music_play_params.addRule(RelativeLayout.END_OF, img_music_before.getId());
        img_music_play.setLayoutParams(img_music_play_params);

        img_music_next = (Button) findViewById(R.id.RGB_ctr_btn_music_next);
        RelativeLayout.LayoutParams img_music_next_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 55 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 58 / 1200);
        img_music_next_params.setMargins(0, 0, 100, 0);
        img_music_next_params.addRule(RelativeLayout.END_OF, img_music_play.getId());
        img_music_next.setLayoutParams(img_music_next_params);

        img_music_stop = (Button) findViewById(R.id.RGB_ctr_btn_music_stop);
        RelativeLayout.LayoutParams img_music_stop_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 50 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 50 / 1200);
        img_music_stop_params.addRule(RelativeLayout.END_OF, img_music_next.getId());
        img_music_stop.setLayoutParams(img_music_stop_params);

        text_music_title = (TextView) findViewById(R.id.RGB_ctr_text_music_title);

        nav_lin = (LinearLayout) findViewById(R.id.RGB_ctr_navigation_Linear);
        // The drawer panel takes half the screen width (600/1200).
        nav_lin.getLayoutParams().width = lib.readUserDeviceWidth(getApplicationContext()) * 600 / 1200;

        nav_btn_01 = (Button) findViewById(R.id.RGB_ctr_navigation_btn_01);
        // Profile buttons form two rows: 01 to 03 chained by END_OF, then 04 and 05; the last
        // button in each row has no right margin.
        RelativeLayout.LayoutParams nav_btn_01_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 183 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200);
        nav_btn_01_params.setMargins(0, 0, 20, 20);
        nav_btn_01.setLayoutParams(nav_btn_01_params);

        nav_btn_02 = (Button) findViewById(R.id.RGB_ctr_navigation_btn_02);
        RelativeLayout.LayoutParams nav_btn_02_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 183 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200);
        nav_btn_02_params.setMargins(0, 0, 20, 20);
        nav_btn_02_params.addRule(RelativeLayout.END_OF, nav_btn_01.getId());
        nav_btn_02.setLayoutParams(nav_btn_02_params);

        nav_btn_03 = (Button) findViewById(R.id.RGB_ctr_navigation_btn_03);
        RelativeLayout.LayoutParams nav_btn_03_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 183 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200);
        nav_btn_03_params.setMargins(0, 0, 0, 20);
        nav_btn_03_params.addRule(RelativeLayout.END_OF, nav_btn_02.getId());
        nav_btn_03.setLayoutParams(nav_btn_03_params);

        nav_btn_04 = (Button) findViewById(R.id.RGB_ctr_navigation_btn_04);
        RelativeLayout.LayoutParams nav_btn_04_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 183 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200);
        nav_btn_04_params.setMargins(0, 0, 20, 20);
        nav_btn_04.setLayoutParams(nav_btn_04_params);

        nav_btn_05 = (Button) findViewById(R.id.RGB_ctr_navigation_btn_05);
        RelativeLayout.LayoutParams nav_btn_05_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 183 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200);
        nav_btn_05_params.setMargins(0, 0, 0, 20);
        nav_btn_05_params.addRule(RelativeLayout.END_OF, nav_btn_04.getId());
        nav_btn_05.setLayoutParams(nav_btn_05_params);

        nav_list_01 = (Button) findViewById(R.id.RGB_ctr_navigation_list_01);
        // The 16 box buttons form a four-by-four grid: 01 to 04, 05 to 08, 09 to 12, 13 to 16,
        // each row starting without an END_OF rule and ending with no right margin.
        RelativeLayout.LayoutParams nav_list_01_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_01_params.setMargins(0, 0, 20, 20);
        nav_list_01.setLayoutParams(nav_list_01_params);

        nav_list_02 = (Button) findViewById(R.id.RGB_ctr_navigation_list_02);
        RelativeLayout.LayoutParams nav_list_02_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_02_params.addRule(RelativeLayout.END_OF, nav_list_01.getId());
        nav_list_02_params.setMargins(0, 0, 20, 20);
        nav_list_02.setLayoutParams(nav_list_02_params);

        nav_list_03 = (Button) findViewById(R.id.RGB_ctr_navigation_list_03);
        RelativeLayout.LayoutParams nav_list_03_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_03_params.addRule(RelativeLayout.END_OF, nav_list_02.getId());
        nav_list_03_params.setMargins(0, 0, 20, 20);
        nav_list_03.setLayoutParams(nav_list_03_params);

        nav_list_04 = (Button) findViewById(R.id.RGB_ctr_navigation_list_04);
        RelativeLayout.LayoutParams nav_list_04_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_04_params.addRule(RelativeLayout.END_OF, nav_list_03.getId());
        nav_list_04_params.setMargins(0, 0, 0, 20);
        nav_list_04.setLayoutParams(nav_list_04_params);

        nav_list_05 = (Button) findViewById(R.id.RGB_ctr_navigation_list_05);
        RelativeLayout.LayoutParams nav_list_05_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_05_params.setMargins(0, 0, 20, 20);
        nav_list_05.setLayoutParams(nav_list_05_params);

        nav_list_06 = (Button) findViewById(R.id.RGB_ctr_navigation_list_06);
        RelativeLayout.LayoutParams nav_list_06_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_06_params.addRule(RelativeLayout.END_OF, nav_list_05.getId());
        nav_list_06_params.setMargins(0, 0, 20, 20);
        nav_list_06.setLayoutParams(nav_list_06_params);

        nav_list_07 = (Button) findViewById(R.id.RGB_ctr_navigation_list_07);
        RelativeLayout.LayoutParams nav_list_07_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_07_params.addRule(RelativeLayout.END_OF, nav_list_06.getId());
        nav_list_07_params.setMargins(0, 0, 20, 20);
        nav_list_07.setLayoutParams(nav_list_07_params);

        nav_list_08 = (Button) findViewById(R.id.RGB_ctr_navigation_list_08);
        RelativeLayout.LayoutParams nav_list_08_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_08_params.addRule(RelativeLayout.END_OF, nav_list_07.getId());
        nav_list_08_params.setMargins(0, 0, 0, 20);
        nav_list_08.setLayoutParams(nav_list_08_params);

        nav_list_09 = (Button) findViewById(R.id.RGB_ctr_navigation_list_09);
        RelativeLayout.LayoutParams nav_list_09_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_09_params.setMargins(0, 0, 20, 20);
        nav_list_09.setLayoutParams(nav_list_09_params);

        nav_list_10 = (Button) findViewById(R.id.RGB_ctr_navigation_list_10);
        RelativeLayout.LayoutParams nav_list_10_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_10_params.addRule(RelativeLayout.END_OF, nav_list_09.getId());
        nav_list_10_params.setMargins(0, 0, 20, 20);
        nav_list_10.setLayoutParams(nav_list_10_params);

        nav_list_11 = (Button) findViewById(R.id.RGB_ctr_navigation_list_11);
        RelativeLayout.LayoutParams nav_list_11_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_11_params.addRule(RelativeLayout.END_OF, nav_list_10.getId());
        nav_list_11_params.setMargins(0, 0, 20, 20);
        nav_list_11.setLayoutParams(nav_list_11_params);

        nav_list_12 = (Button) findViewById(R.id.RGB_ctr_navigation_list_12);
        RelativeLayout.LayoutParams nav_list_12_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_12_params.addRule(RelativeLayout.END_OF, nav_list_11.getId());
        nav_list_12_params.setMargins(0, 0, 0, 20);
        nav_list_12.setLayoutParams(nav_list_12_params);

        nav_list_13 = (Button) findViewById(R.id.RGB_ctr_navigation_list_13);
        RelativeLayout.LayoutParams nav_list_13_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_13_params.setMargins(0, 0, 20, 20);
        nav_list_13.setLayoutParams(nav_list_13_params);

        nav_list_14 = (Button) findViewById(R.id.RGB_ctr_navigation_list_14);
        RelativeLayout.LayoutParams nav_list_14_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_14_params.addRule(RelativeLayout.END_OF, nav_list_13.getId());
        nav_list_14_params.setMargins(0, 0, 20, 20);
        nav_list_14.setLayoutParams(nav_list_14_params);

        nav_list_15 = (Button) findViewById(R.id.RGB_ctr_navigation_list_15);
        RelativeLayout.LayoutParams nav_list_15_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_15_params.addRule(RelativeLayout.END_OF, nav_list_14.getId());
        nav_list_15_params.setMargins(0, 0, 20, 20);
        nav_list_15.setLayoutParams(nav_list_15_params);

        nav_list_16 = (Button) findViewById(R.id.RGB_ctr_navigation_list_16);
        RelativeLayout.LayoutParams nav_list_16_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 109 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 80 / 1200);
        nav_list_16_params.addRule(RelativeLayout.END_OF, nav_list_15.getId());
        nav_list_16_params.setMargins(0, 0, 0, 20);
        nav_list_16.setLayoutParams(nav_list_16_params);

        nav_OK = (Button) findViewById(R.id.RGB_ctr_navigation_ok);
        RelativeLayout.LayoutParams nav_OK_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(getApplicationContext()) * 249 / 1200, lib.readUserDeviceWidth(getApplicationContext()) * 249 / 1200);
        nav_OK_params.addRule(RelativeLayout.CENTER_VERTICAL);
        nav_OK_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        nav_OK.setLayoutParams(nav_OK_params);

        // All 16 box buttons share one listener that works out the box from the view id.
        nav_list_01.setOnClickListener(myOnClickListener);
        nav_list_02.setOnClickListener(myOnClickListener);
        nav_list_03.setOnClickListener(myOnClickListener);
        nav_list_04.setOnClickListener(myOnClickListener);
        nav_list_05.setOnClickListener(myOnClickListener);
        nav_list_06.setOnClickListener(myOnClickListener);
        nav_list_07.setOnClickListener(myOnClickListener);
        nav_list_08.setOnClickListener(myOnClickListener);
        nav_list_09.setOnClickListener(myOnClickListener);
        nav_list_10.setOnClickListener(myOnClickListener);
        nav_list_11.setOnClickListener(myOnClickListener);
        nav_list_12.setOnClickListener(myOnClickListener);
        nav_list_13.setOnClickListener(myOnClickListener);
        nav_list_14.setOnClickListener(myOnClickListener);
        nav_list_15.setOnClickListener(myOnClickListener);
        nav_list_16.setOnClickListener(myOnClickListener);

        // All five profile buttons share myRemember, which picks the profile number from the view
        // id.
        nav_btn_01.setOnClickListener(myRemember);
        nav_btn_02.setOnClickListener(myRemember);
        nav_btn_03.setOnClickListener(myRemember);
        nav_btn_04.setOnClickListener(myRemember);
        nav_btn_05.setOnClickListener(myRemember);

        // initData must run before any listener fires, because the Boolean arrays start with null
        // entries and unboxing one would throw NullPointerException.
        initData();
        initDrawerLayout();

        Log.d(TAG, "finish");
    }

    /**
     * Resets the fan-button selections and the shared box flags to false, sets every button color
     * to red and draws the brightness bar with a black-to-red gradient.
     */
    public void initData() {
        Arrays.fill(btn_select_flag, false);
        Arrays.fill(ctrlBox_flag, false);
        Arrays.fill(ctrlBox_canTouch_flag, false);
        // 三個Button顏色預設為255,0,0
        Btn_color = new Integer[][]{{255, 0, 0}, {255, 0, 0}, {255, 0, 0}};
        // seebar顏色預設為255,0,0
        change_seekbar_color(255, 0, 0);
    }

    /**
     * Static accessors into the shared box flags; position must be 0 to 15 or the array access
     * throws.
     */
    public static Boolean getCtrlBox_flag(int position) {
        return ctrlBox_flag[position];
    }

    public static void setCtrlBox_flag(int i, Boolean flag) {
        ctrlBox_flag[i] = flag;
        Log.d(TAG, "ctrlBox_flag i " + i + "  " + ctrlBox_flag[i]);
    }

    /**
     * Attaches the brightness, fan, color-wheel and drawer listeners; onCreate calls it after
     * initData so the flags it reads are already filled.
     */
    public void initDrawerLayout() {


        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress,
                                          boolean arg2) {
                String[] str;

                // Encodes brightness as two digit strings: 47 gives "4" and "7". 100 is capped at
                // "9","9" so it stays two characters instead of "10","0".
                if (progress == 0) {
                    str = new String[]{"2", "0", "1", " ", "0", "0"};
                } else if (progress == 100) {
                    str = new String[]{"2", "0", "1", " ", "9", "9"};
                } else {
                    str = new String[]{"2", "0", "1", " ", String.valueOf(progress / 10), String.valueOf(progress % 10)};
                }
                // As a type 1 send, sendMessage overwrites the "1" at index 2 with the fan mask,
                // so 47 with only button 0 selected goes out as "201 47" followed by the box
                // flags.
                sendMessage(str, 1);
            }
        });

        // Snaps the fan bar to steps of 20 while dragging and stores level 0 to 5 in str; nothing
        // is sent until the finger lifts.
        seekbar_fan.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // the bar starts at level 0: a release without a drag sends the level it stands at
            String[] str = new String[]{"3", "0", " ", " ", "0", "0"};

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                Log.d(TAG, "132");
                // The same array object is sent every time, and sendMessage writes the current fan
                // mask into its index 2 before sending.
                sendMessage(str, 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress,
                                          boolean fromuser) {

                // setProgress below calls back into this method with fromuser false, and this
                // guard stops that call from snapping again.
                if (fromuser) {
                    float pro = bar.getProgress(); //拿到進度條的進度
                    float max = bar.getMax();   //進度條的最大進度值
                    // Maps progress to 0 to 5 and rounds half down: with max 100, progress 37
                    // gives 1.85, which lands in (1.5, 2.5], snaps to 40 and sets level "2".
                    float result = pro / max * 5;
                    String fan_level = "0";
                    if (result >= 0 && result <= 0.5) {
                        bar.setProgress(0);
                        fan_level = "0";
                    } else if (result > 0.5 && result <= 1.5) {
                        bar.setProgress(20);
                        fan_level = "1";
                    } else if (result > 1.5 && result <= 2.5) {
                        bar.setProgress(40);
                        fan_level = "2";
                    } else if (result > 2.5 && result <= 3.5) {
                        bar.setProgress(60);
                        fan_level = "3";
                    } else if (result > 3.5 && result <= 4.5) {
                        bar.setProgress(80);
                        fan_level = "4";
                    } else if (result > 4.5 && result <= 5) {
                        bar.setProgress(100);
                        fan_level = "5";
                    }
                    str = new String[]{"3", "0", " ", " ", "0", fan_level};
                }
            }
        });


        img_color.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Samples the rendered view through its drawing cache, so the color under the
                // finger includes padding and scaling.
                img_color.buildDrawingCache();
                Bitmap bmp = img_color.getDrawingCache();

                try {
                    // A touch that drags outside the bitmap throws from getPixel; the empty catch
                    // drops that event without sending anything.
                    int color = bmp.getPixel((int) event.getX(), (int) event.getY());

                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    // Channels go out as two hex digits each, so red 200 becomes "C8"; sendMessage
                    // replaces index 2 with "0", the mask and a space for this type 0 command.
                    String[] str = new String[]{"32 ", "52 ", "01 ", "00 ", intohex(r), " ", intohex(g), " ", intohex(b), " "};
                    sendMessage(str, 0);
                    changeBtnColor(r, g, b);
                } catch (Exception e) {

                }
                return false;
            }
        });

        // When the drawer opens, the controller is asked which boxes exist and the grid is
        // restyled to match.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Thread mThread = new Thread() {
                    public void run() {
                        try {
                            // Clears the list and the service's buffered input first, so the reply
                            // read after the wait belongs to this query alone.
                            chars.clear();
                            mBoundService.clearInputStreamBuff();
                            getbox();
                            // Fixed wait for the reply; anything that arrives later than 500 ms is
                            // not read here.
                            sleep(500);
                            ArrayList<Character> mchars = mBoundService.getSocketReturn();
                            for (int i = 0; i < mchars.size(); i++) {
                                // Character i of the reply marks box i: for a reply "0110", boxes
                                // 1 and 2 are added to chars and marked touchable.
                                if (mchars.get(i) == '1') {
                                    chars.add(i);
                                    ctrlBox_canTouch_flag[i] = true;
                                }
                            }
                            Log.d(TAG, "Data:::" + chars);
                        } catch (IOException e) {
                            e.printStackTrace();

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                mThread.start();
                try {
                    // Blocks the main thread until the query thread ends, so setctrlBox sees a
                    // complete chars list.
                    mThread.join();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setctrlBox();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_closed) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };

        // nav_OK toggles the drawer: it closes it when open and opens it otherwise.
        nav_OK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close_open_drawview();
            }
        });

    }

    /**
     * Keeps each box button's on/off state in its text color: black text means off and white means
     * on. A click swaps the look and flips the matching flag, and any other color leaves both
     * unchanged.
     */
    View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "v.getId::::" + v.getId());
            Button b = (Button) v;

            if (b.getTextColors().getDefaultColor() == rgb(0, 0, 0)) {
                b.setBackground(getResources().getDrawable(R.drawable.controller_h));
                b.setTextColor(rgb(255, 255, 255));
                changeBoxFlag(b.getId());
            } else if (b.getTextColors().getDefaultColor() == rgb(255, 255, 255)) {
                b.setBackground(getResources().getDrawable(R.drawable.controller));
                b.setTextColor(rgb(0, 0, 0));
                changeBoxFlag(b.getId());
            }
        }
    };

    /**
     * Sends the bare box query "000"; the drawer listener reads the reply.
     */
    public void getbox() {
        mBoundService.sendMessage("000");
    }

    /**
     * Restyles only the boxes listed in chars, using each one's current flag; the other buttons
     * keep whatever look they already had.
     */
    public void setctrlBox() {
        for (int i = 0; i < chars.size(); i++) {
            if (ctrlBox_flag[chars.get(i)]) {
                setCtrlBoxButton(chars.get(i), getResources().getDrawable(R.drawable.controller_h), 255, 255, 255);
            } else {
                setCtrlBoxButton(chars.get(i), getResources().getDrawable(R.drawable.controller), 0, 0, 0);
            }
        }
    }

    /**
     * Maps a box index from 0 to 15 to its grid button; any other index changes nothing.
     */
    public void setCtrlBoxButton(int count, Drawable d, int r, int g, int b) {
        switch (count) {
            case 0:
                nav_list_01.setBackground(d);
                nav_list_01.setTextColor(rgb(r, g, b));
                break;
            case 1:
                nav_list_02.setBackground(d);
                nav_list_02.setTextColor(rgb(r, g, b));
                break;
            case 2:
                nav_list_03.setBackground(d);
                nav_list_03.setTextColor(rgb(r, g, b));
                break;
            case 3:
                nav_list_04.setBackground(d);
                nav_list_04.setTextColor(rgb(r, g, b));
                break;
            case 4:
                nav_list_05.setBackground(d);
                nav_list_05.setTextColor(rgb(r, g, b));
                break;
            case 5:
                nav_list_06.setBackground(d);
                nav_list_06.setTextColor(rgb(r, g, b));
                break;
            case 6:
                nav_list_07.setBackground(d);
                nav_list_07.setTextColor(rgb(r, g, b));
                break;
            case 7:
                nav_list_08.setBackground(d);
                nav_list_08.setTextColor(rgb(r, g, b));
                break;
            case 8:
                nav_list_09.setBackground(d);
                nav_list_09.setTextColor(rgb(r, g, b));
                break;
            case 9:
                nav_list_10.setBackground(d);
                nav_list_10.setTextColor(rgb(r, g, b));
                break;
            case 10:
                nav_list_11.setBackground(d);
                nav_list_11.setTextColor(rgb(r, g, b));
                break;
            case 11:
                nav_list_12.setBackground(d);
                nav_list_12.setTextColor(rgb(r, g, b));
                break;
            case 12:
                nav_list_13.setBackground(d);
                nav_list_13.setTextColor(rgb(r, g, b));
                break;
            case 13:
                nav_list_14.setBackground(d);
                nav_list_14.setTextColor(rgb(r, g, b));
                break;
            case 14:
                nav_list_15.setBackground(d);
                nav_list_15.setTextColor(rgb(r, g, b));
                break;
            case 15:
                nav_list_16.setBackground(d);
                nav_list_16.setTextColor(rgb(r, g, b));
                break;
        }
    }


    /**
     * Flips the box flag that belongs to the clicked grid button's id; an id that is not listed
     * changes nothing.
     */
    public void changeBoxFlag(int id) {
        switch (id) {
            case R.id.RGB_ctr_navigation_list_01:
                ctrlBox_flag[0] = !ctrlBox_flag[0] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_02:
                ctrlBox_flag[1] = !ctrlBox_flag[1] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_03:
                ctrlBox_flag[2] = !ctrlBox_flag[2] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_04:
                ctrlBox_flag[3] = !ctrlBox_flag[3] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_05:
                ctrlBox_flag[4] = !ctrlBox_flag[4] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_06:
                ctrlBox_flag[5] = !ctrlBox_flag[5] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_07:
                ctrlBox_flag[6] = !ctrlBox_flag[6] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_08:
                ctrlBox_flag[7] = !ctrlBox_flag[7] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_09:
                ctrlBox_flag[8] = !ctrlBox_flag[8] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_10:
                ctrlBox_flag[9] = !ctrlBox_flag[9] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_11:
                ctrlBox_flag[10] = !ctrlBox_flag[10] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_12:
                ctrlBox_flag[11] = !ctrlBox_flag[11] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_13:
                ctrlBox_flag[12] = !ctrlBox_flag[12] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_14:
                ctrlBox_flag[13] = !ctrlBox_flag[13] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_15:
                ctrlBox_flag[14] = !ctrlBox_flag[14] ? true : false;
                break;
            case R.id.RGB_ctr_navigation_list_16:
                ctrlBox_flag[15] = !ctrlBox_flag[15] ? true : false;
                break;
        }
    }

    /**
     * Expects a color channel from 0 to 255 and returns two uppercase hex digits: 10 becomes "0A",
     * 255 becomes "FF", and 0 takes the separate branch that returns "00".
     */
    public String intohex(int value) {
        String str = "";
        if (value != 0) {
            str += hexswitch(value / 16);
            str += hexswitch(value % 16);
        } else {
            str = "00";
        }
        return str;
    }

    /**
     * Returns a digit from 0 to 9 as its decimal text and 10 to 15 as "A" to "F".
     */
    public String hexswitch(int value) {
        String str = null;
        switch (value) {
            case 10:
                str = "A";
                break;
            case 11:
                str = "B";
                break;
            case 12:
                str = "C";
                break;
            case 13:
                str = "D";
                break;
            case 14:
                str = "E";
                break;
            case 15:
                str = "F";
                break;
            default:
                str = String.valueOf(value);
                break;
        }
        return str;
    }

    /**
     * Sends a fixed "427" directly through the service, so no mask or box-flag suffix is added.
     */
    public void load_data(View view) {
        mBoundService.sendMessage("427");
    }

    /**
     * change_ctrl_shape flips RGB_on before this test, so the first press, from true to false,
     * sends "0","2" and the next sends "0","8"; index 2 is then replaced by the fan mask.
     */
    public void RGB_mode(View view) {
        String[] str;
        change_ctrl_shape(4);
        if (!RGB_on) {
            str = new String[]{"0", "2", "1"};
        } else {
            str = new String[]{"0", "8", "1"};
        }

        sendMessage(str, 1);
    }

    /**
     * Each press sends the same command; only the on/off shading changes between presses, because
     * change_ctrl_shape flips is_on.
     */
    public void turnon(View view) {
        change_ctrl_shape(1);
        String[] str = new String[]{"0", "7", "1"};

        sendMessage(str, 1);
    }

    /**
     * Shades the silent button on every press, because change_ctrl_shape keeps no toggle for it.
     */
    public void silen(View view) {
        change_ctrl_shape(3);
        String[] str = new String[]{"0", "5", "1"};

        sendMessage(str, 1);
    }

    /**
     * Blink follows the same pattern as on/off: the shading toggles through Blink_on and the
     * command stays the same.
     */
    public void flish(View view) {
        change_ctrl_shape(2);
        String[] str = new String[]{"0", "1", "1"};
        sendMessage(str, 1);
    }

    /**
     * Tears down playback and level streaming only when a player exists.
     */
    public void music_stop(View view) {
        if (mpObject != null) {
            play_music_stop();
        }
    }

    /**
     * Switches the level source between the track Visualizer and the microphone. If permission has
     * not been granted yet, the first tap only asks for it, and the user has to tap again.
     */
    public void mic_change(View view) {
        if (requestMicPermission()) {
            if (music_mic_flag == false) {
                if (ar != null) {
                    // The timer is cancelled before the recorder is released, so no new
                    // RecorderTask run starts on a released recorder; "06 @@" tells the controller
                    // the mic stream has stopped.
                    mic_timer.cancel();
                    ar.stop();
                    ar.release();
                    ar = null;
                    mic_timer = null;
                    mBoundService.sendMessage("06 @@");
                }
                // The mode flips only when no Visualizer exists yet; music_Visualizer builds one
                // only while a player exists, so with no track the mic simply stops.
                if (mVisualizer == null) {
                    img_mic.setImageResource(R.drawable.mic);
                    music_Visualizer();
                    music_mic_flag = music_mic_flag ? false : true;
                }
            } else {
                // A Visualizer that exists but is disabled is left in place here.
                if (mVisualizer != null && mVisualizer.getEnabled() == true) {
                    mVisualizer.setEnabled(false);
                    mVisualizer.release();
                    mVisualizer = null;
                }
                if (ar == null) {
                    img_mic.setImageResource(R.drawable.mig_h);
                    this.mic_start();
                    music_mic_flag = music_mic_flag ? false : true;
                }
            }
        }
    }

    /**
     * Recolors a bitmap: each pixel keeps its alpha and brightness (HSV value) and takes hue and
     * saturation from dstColor. A mid-gray pixel tinted red becomes a half-bright red.
     */
    public Bitmap colorize(Bitmap srcBmp, int dstColor) {
        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();

        float[] srcHSV = new float[3];
        float[] dstHSV = new float[3];

        Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int currentColor = srcBmp.getPixel(col, row);
                int currentAlpha = Color.alpha(currentColor);
                Color.colorToHSV(currentColor, srcHSV);
                Color.colorToHSV(dstColor, dstHSV);
                dstHSV[2] = srcHSV[2];
                int HSVToColor = Color.HSVToColor(currentAlpha, dstHSV);
                dstBitmap.setPixel(col, row, HSVToColor);
            }
        }
        return dstBitmap;
    }

    public void change_ctrl_shape(int i) {
        // Clears all four mode shapes first, so at most one is shaded after each call.
        ctr_onoff_shape.setColor(Color.WHITE);
        ctr_silent_shape.setColor(Color.WHITE);
        ctr_rgb_shape.setColor(Color.WHITE);
        ctr_flish_shape.setColor(Color.WHITE);

        switch (i) {
            case 1:
                // The shape turns black in the same step that turns the flag false: is_on starts
                // true, so the first press leaves is_on false with the on/off shape black.
                if (is_on) {
                    is_on = is_on ? false : true;
                    ctr_onoff_shape.setColor(Color.BLACK);
                } else {
                    is_on = is_on ? false : true;
                    ctr_onoff_shape.setColor(Color.WHITE);
                }
                break;
            case 2:
                if (Blink_on) {
                    Blink_on = Blink_on ? false : true;
                    ctr_flish_shape.setColor(Color.BLACK);
                } else {
                    Blink_on = Blink_on ? false : true;
                    ctr_flish_shape.setColor(Color.WHITE);
                }
                break;
            case 3:
                ctr_silent_shape.setColor(Color.BLACK);
                break;
            case 4:
                if (RGB_on) {
                    RGB_on = RGB_on ? false : true;
                    ctr_rgb_shape.setColor(Color.BLACK);
                } else {
                    RGB_on = RGB_on ? false : true;
                    ctr_rgb_shape.setColor(Color.WHITE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds one profile record as seven strings in the order of its colon-separated fields;
     * Integer.valueOf is applied to the first three later, so they must be decimal integers.
     */
    static class Member {
        String RColor;
        String GColor;
        String BColor;
        String Bright;
        String Speed;
        String SpeedMode;
        String FanMode;

        Member(String R, String G, String B, String brt, String spd, String sdm, String fm) {
            RColor = R;
            GColor = G;
            BColor = B;
            Bright = brt;
            Speed = spd;
            SpeedMode = sdm;
            FanMode = fm;
        }

    }

    /**
     * Loads a profile: a worker thread sends the request, waits 500 ms and parses up to three fan
     * records, then the main thread copies their colors into the buttons and highlights the
     * pressed profile button.
     */
    View.OnClickListener myRemember = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "myRemember.getId::::" + v.getId());
            Thread mThread = new Thread() {
                public void run() {
                    try {

                        chars.clear();
                        mBoundService.clearInputStreamBuff();
                        // v is the clicked button, captured from the enclosing onClick; its id
                        // picks the profile number sent as the last element.
                        switch (v.getId()) {

                            case R.id.RGB_ctr_navigation_btn_01: {
                                String str[] = new String[]{"4", "2", "6", "0", "1"};
                                profile_count = 1;
                                // Type 2 sends the array unchanged except for the appended box
                                // flags, so nothing overwrites the profile number at index 4.
                                sendMessage(str, 2);
                            }
                            break;
                            case R.id.RGB_ctr_navigation_btn_02: {
                                String str[] = new String[]{"4", "2", "6", "0", "2"};
                                profile_count = 2;
                                sendMessage(str, 2);
                            }
                            break;
                            case R.id.RGB_ctr_navigation_btn_03: {
                                String str[] = new String[]{"4", "2", "6", "0", "3"};
                                profile_count = 3;
                                sendMessage(str, 2);
                            }
                            break;
                            case R.id.RGB_ctr_navigation_btn_04: {
                                String str[] = new String[]{"4", "2", "6", "0", "4"};
                                profile_count = 4;
                                sendMessage(str, 2);
                            }
                            break;
                            case R.id.RGB_ctr_navigation_btn_05: {
                                String str[] = new String[]{"4", "2", "6", "0", "5"};
                                profile_count = 5;
                                sendMessage(str, 2);
                            }
                            break;
                        }
                        sleep(500);
                        ArrayList<Character> mchars = mBoundService.getSocketReturn();
                        String strr = "";
                        // Drops the reply's first and last characters before splitting:
                        // "x[255:0:0:5:3:1:2][...]x" becomes "[255:0:0:5:3:1:2][...]".
                        for (int i = 1; i < mchars.size() - 1; i++) {
                            strr += String.valueOf(mchars.get(i));
                        }
                        Log.d(TAG, "strr::" + strr);
                        // Splitting on "]" and then removing "[" leaves "255:0:0:5:3:1:2", which
                        // splits on ":" into the seven Member fields.
                        String[] vElement = strr.split("\\]");
                        //遍歷字元，印出每一個元素
                        for (int i = 0; i < vElement.length; i++) {

                            Log.d(TAG, "vElement : " + vElement[i]);
                            vElement[i] = vElement[i].replace("[", "");
                            Log.d(TAG, "vElement : " + vElement[i]);
                            String[] vvElement = vElement[i].split(":");
                            // Only the first three records are kept, as Member1 to Member3; any
                            // more are logged and ignored.
                            switch (i) {
                                case 0:
                                    Member1 = new Member(vvElement[0], vvElement[1], vvElement[2], vvElement[3], vvElement[4], vvElement[5], vvElement[6]);
                                    break;
                                case 1:
                                    Member2 = new Member(vvElement[0], vvElement[1], vvElement[2], vvElement[3], vvElement[4], vvElement[5], vvElement[6]);
                                    break;
                                case 2:

                                    Member3 = new Member(vvElement[0], vvElement[1], vvElement[2], vvElement[3], vvElement[4], vvElement[5], vvElement[6]);
                                    break;
                            }

                        }
                    } catch (IOException e) {

                        e.printStackTrace();

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            mThread.start();
            try {
                // The main thread waits for parsing to finish before it reads Member1 to Member3
                // below.
                mThread.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each button color comes from the matching record's first three fields, parsed as
            // decimal integers.
            Btn_color[0][0] = Integer.valueOf(Member1.RColor);
            Btn_color[0][1] = Integer.valueOf(Member1.GColor);
            Btn_color[0][2] = Integer.valueOf(Member1.BColor);

            Btn_color[1][0] = Integer.valueOf(Member2.RColor);
            Btn_color[1][1] = Integer.valueOf(Member2.GColor);
            Btn_color[1][2] = Integer.valueOf(Member2.BColor);

            Btn_color[2][0] = Integer.valueOf(Member3.RColor);
            Btn_color[2][1] = Integer.valueOf(Member3.GColor);
            Btn_color[2][2] = Integer.valueOf(Member3.BColor);
            change_btn_select(text_select01, btnShape01, 0, true, img_select01);
            change_btn_select(text_select02, btnShape02, 1, true, img_select02);
            change_btn_select(text_select03, btnShape03, 2, true, img_select03);

            Button b = (Button) v;

            // After a profile loads, all three fan buttons count as selected, so the next
            // command's mask is 7 (1 + 2 + 4).
            Arrays.fill(btn_select_flag, true);
            nav_btn_01.setBackground(getResources().getDrawable(R.drawable.profile_button));
            nav_btn_02.setBackground(getResources().getDrawable(R.drawable.profile_button));
            nav_btn_03.setBackground(getResources().getDrawable(R.drawable.profile_button));
            nav_btn_04.setBackground(getResources().getDrawable(R.drawable.profile_button));
            nav_btn_05.setBackground(getResources().getDrawable(R.drawable.profile_button));

            nav_btn_01.setTextColor(rgb(0, 0, 0));
            nav_btn_02.setTextColor(rgb(0, 0, 0));
            nav_btn_03.setTextColor(rgb(0, 0, 0));
            nav_btn_04.setTextColor(rgb(0, 0, 0));
            nav_btn_05.setTextColor(rgb(0, 0, 0));

            // Every profile button was just reset to black text, so the first branch applies and
            // the clicked button always ends up highlighted.
            if (b.getTextColors().getDefaultColor() == rgb(0, 0, 0)) {
                b.setBackground(getResources().getDrawable(R.drawable.profile_button_h));
                b.setTextColor(rgb(255, 255, 255));
            } else if (b.getTextColors().getDefaultColor() == rgb(255, 255, 255)) {
                b.setBackground(getResources().getDrawable(R.drawable.profile_button));
                b.setTextColor(rgb(0, 0, 0));
            }
        }
    };

    /**
     * bb true fills the button with its stored color and shows black text and a fixed icon. bb
     * false shows a gray fill, text in the stored color and the icon tinted with colorize.
     */
    public void change_btn_select(TextView num, GradientDrawable d, Integer i, Boolean bb, ImageView img_d) {
        if (bb) {
            d.setColor(rgb(Btn_color[i][0], Btn_color[i][1], Btn_color[i][2]));
            num.setTextColor(Color.BLACK);
            img_d.setBackground(getResources().getDrawable(R.drawable.fan_select_b));
        } else {
            d.setColor(Color.parseColor("#cacaca"));
            num.setTextColor(rgb(Btn_color[i][0], Btn_color[i][1], Btn_color[i][2]));
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fan_select_c);
            mBitmap = colorize(mBitmap, rgb(Btn_color[i][0], Btn_color[i][1], Btn_color[i][2]));
            Drawable drawable = new BitmapDrawable(getResources(), mBitmap);
            img_d.setBackground(drawable);
        }
    }

    /**
     * Toggles the drawer the same way nav_OK does.
     */
    public void opendrawList(View view) {

        close_open_drawview();
    }

    /**
     * Flips fan button 0's selection and redraws it; this selection becomes bit 0 of the mask in
     * later commands.
     */
    public void Btn_select_01(View view) {
        if (btn_select_flag[0] == false) {
            btn_select_flag[0] = true;
            change_btn_select(text_select01, btnShape01, 0, true, img_select01);
        } else {
            btn_select_flag[0] = false;
            change_btn_select(text_select01, btnShape01, 0, false, img_select01);
        }
    }

    public void Btn_select_02(View view) {
        if (btn_select_flag[1] == false) {
            btn_select_flag[1] = true;
            change_btn_select(text_select02, btnShape02, 1, true, img_select02);
        } else {
            btn_select_flag[1] = false;
            change_btn_select(text_select02, btnShape02, 1, false, img_select02);
        }

    }

    public void Btn_select_03(View view) {
        if (btn_select_flag[2] == false) {
            btn_select_flag[2] = true;
            change_btn_select(text_select03, btnShape03, 2, true, img_select03);
        } else {
            btn_select_flag[2] = false;
            change_btn_select(text_select03, btnShape03, 2, false, img_select03);
        }

    }

    /**
     * Sets the ring around the wheel to the selected button's color only when exactly one button
     * is selected; with none or several, the ring keeps its current color.
     */
    public void selectRGBcolor() {

        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (btn_select_flag[i]) {
                count++;
            }
        }
        if (count == 1) {
            for (int i = 0; i < 3; i++) {
                if (btn_select_flag[i]) {
                    btnShape_rgb.setStroke(12, rgb(Btn_color[i][0], Btn_color[i][1], Btn_color[i][2]));
                }
            }
        }
    }

    /**
     * Saves to the profile loaded last, or to profile 1 if none has been loaded.
     */
    public void RGB_save(View view) {
        String[] str = new String[]{"4", "2", "7", "0", profile_count.toString()};
        sendMessage(str, 2);
    }


    /**
     * Stores the picked color in every selected fan button and repaints them; the ring and the
     * brightness gradient take the color even when no button is selected.
     */
    public void changeBtnColor(int r, int g, int b) {
        for (int i = 0; i < 3; i++) {
            if (btn_select_flag[i]) {
                Btn_color[i][0] = r;
                Btn_color[i][1] = g;
                Btn_color[i][2] = b;
                switch (i) {
                    case 0:
                        change_view_color(btnShape01, r, g, b);
                        break;
                    case 1:
                        change_view_color(btnShape02, r, g, b);
                        break;
                    case 2:
                        change_view_color(btnShape03, r, g, b);
                        break;
                }
            }
        }
        btnShape_rgb.setStroke(12, rgb(r, g, b));
        change_seekbar_color(r, g, b);
    }

    public void change_view_color(GradientDrawable gradientDrawable, int r, int g, int b) {
        gradientDrawable.setColor(rgb(r, g, b));
    }

    /**
     * Rebuilds the brightness bar: a gradient from black to the picked color is layered over a
     * white rounded track.
     */
    public void change_seekbar_color(int r, int g, int b) {
        Log.d(TAG, "change_seekbar_color");
        GradientDrawable mshape01 = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        Color.BLACK, Color.rgb(r, g, b)
                });
        mshape01.setCornerRadius(50);
        GradientDrawable mshape02 = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{
                        Color.WHITE, Color.WHITE
                });
        mshape02.setCornerRadius(50);
        Drawable d1;
        // The track inset is 40 pixels on a 1080 screen; other widths use 60 - width * 40 / 1080,
        // giving 34 at 720 and 7 at 1440.
        if (lib.readUserDeviceWidth(getApplicationContext()) == 1080) {
            d1 = new InsetDrawable(mshape02, 5, lib.readUserDeviceWidth(getApplicationContext()) * 40 / 1080, 5, lib.readUserDeviceWidth(getApplicationContext()) * 40 / 1080);
        } else {
            d1 = new InsetDrawable(mshape02, 5, 60 - lib.readUserDeviceWidth(getApplicationContext()) * 40 / 1080, 5, 60 - lib.readUserDeviceWidth(getApplicationContext()) * 40 / 1080);
        }
        // The gradient is the top layer, so it is drawn over the white track.
        LayerDrawable mylayer = new LayerDrawable(new Drawable[]{d1, mshape01});

        seekbar.setProgressDrawable(mylayer);
    }

    /**
     * Sends one command: a mask of the selected fan buttons, plus the 16 box flags as "[" followed
     * by 16 ones and zeros and "]". Types 0 and 1 write the mask into index 2 of the caller's
     * array, type 2 leaves the array as it is, and any other type sends nothing.
     */
    public void sendMessage(String[] message, int type) {
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (btn_select_flag[i]) {
                // Bit i is set for each selected button: buttons 0 and 2 give 1 + 4 = 5. The +=
                // casts the double from Math.pow back to int.
                count += Math.pow(2, i);
            }

        }

        // 18 slots: the opening bracket, 16 flags and the closing bracket.
        String[] dta = new String[18];
        dta[0] = "[";
        dta[dta.length - 1] = "]";
        for (int i = 0; i < ctrlBox_flag.length; i++) {
            if (ctrlBox_flag[i]) {
                dta[i + 1] = "1";
            } else {
                dta[i + 1] = "0";
            }

        }
        if (type == 0) {
            // Type 0 writes "0", the mask and a space, e.g. "05 "; type 1 writes the bare mask,
            // e.g. "5".
            message[2] = "0" + count + " ";
            mBoundService.sendMessage(strBuilder(message) + strBuilder(dta));
        } else if (type == 1) {
            message[2] = Integer.toString(count);
            mBoundService.sendMessage(strBuilder(message) + strBuilder(dta));
        } else if (type == 2) {
            mBoundService.sendMessage(strBuilder(message) + strBuilder(dta));
        }
    }

    public String strBuilder(String[] arr) {
        StringBuilder builder = new StringBuilder();
        for (String s : arr) builder.append(s);
        return builder.toString();
    }

    /**
     * Stops whichever level source is running and the player, clears the path and title, and sends
     * "06 @@" to end the level stream.
     */
    public void play_music_stop() {
        if (mVisualizer != null && mVisualizer.getEnabled()) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        if (ar != null) {
            mic_timer.cancel();
            ar.stop();
            ar.release();
            ar = null;
            mic_timer = null;
        }
        if (mpObject != null) {

            mpObject.stop();
            mpObject.release();
            mpObject = null;
        }
        music_path = null;
        text_music_title.setText(" ");

        mBoundService.sendMessage("06 @@");
    }

    /**
     * If storage permission is not held yet, this tap only asks for it. With no path set it opens
     * the picker with request code 87; with a path set it acts as a stop button.
     */
    public void gotoMusic(View view) {
        if (requestStoragePermission()) {
            if (music_path == null) {
                Intent intent = new Intent();
                intent.setClass(this, PlayaudioActivity.class);
                startActivityForResult(intent, 87);
            } else {
                play_music_stop();
            }
        }
    }

    public void next_song(View view) {

        doNext();

    }

    public void before_song(View view) {

        doPrev();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Plays music_path each time the activity restarts; PlayMusic does nothing when the path is
     * null.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
        PlayMusic(music_path);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        Log.d(TAG, "requestCode:::" + requestCode);

        // The picker's answer is recognized by result code 87 and not by request code; the path is
        // stored for PlayMusic.
        switch (resultCode) {
            case (87):
                Log.d(TAG, "data:::" + data.getExtras().toString());
                Log.d(TAG, "songTitle:::" + text_music_title);
                music_path = data.getExtras().getString("songpath");
                Log.d(TAG, "songpath:::" + music_path);

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unbinds first, then stops the mic timer and releases whatever recorder, Visualizer and
     * player are still held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        if (mic_timer != null) {
            mic_timer.cancel();
        }
        if (ar != null) {
            ar.release();
        }
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        if (mpObject != null) {
            mpObject.release();
        }
        recorder.release();
    }

    /**
     * Replaces any existing Visualizer with one on the current player's audio session, capturing
     * 128 bytes per frame at half the maximum rate; with no player it does nothing.
     */
    public void music_Visualizer() {
        if (mpObject != null) {

            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
                mVisualizer = null;
            }


            mVisualizer = new Visualizer(mpObject.getAudioSessionId());
            mVisualizer.setCaptureSize(128);
            mVisualizer.setDataCaptureListener(dataCaptureListener, (maxCR / 2), true, true);
            mVisualizer.setEnabled(true);
        }
    }

    private Visualizer.OnDataCaptureListener dataCaptureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            Log.d(TAG, "onWaveFormDataCapture:bytes::" + bytes[10]);

            // Maps the signed waveform byte at index 10 onto 0 to 100: -128 gives 0, 0 gives 50
            // and 127 gives 100. Unlike the mic path, single-digit values are sent without
            // padding.
            int level = (bytes[10] + 128) * 100 / 255;
            mBoundService.sendMessage("06 " + level);
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

            Log.d(TAG, "onFftDataCapture:::" + bytes[10]);

        }
    };


    /**
     * Builds the song list from one .mp3 file or from the .mp3 files directly inside a folder,
     * starts the first song and restarts the chosen level source.
     */
    public void PlayMusic(String DataStream) {
        Log.d(TAG, "DataStream::" + DataStream);

        if (DataStream != null) {
            if (mpObject != null) {
                mpObject.release();
            }
            mpObject = new MediaPlayer();
            mpObject.setLooping(false);
            try {
                // Replacing the list resets the index to 0, so playback starts at the first match.
                if (songList.size() > 0) {
                    songList.clear();
                    song_index = 0;
                }
                File data = new File(DataStream);
                if (data.getName().endsWith(".mp3")) {
                    songList.add(data.getPath());
                } else {
                    // For a path that is not a directory, listFiles returns null, and the
                    // exception raised when the loop reads it is caught below and shown as a
                    // toast.
                    File[] listFile = data.listFiles();
                    for (int i = 0; i < listFile.length; i++) {
                        Log.d(TAG, "DataStream::" + i);
                        if (listFile[i].getName().endsWith(".mp3")) {
                            songList.add(listFile[i].getPath());
                        }
                    }
                }
                // playing() releases the player made above and creates one for the current song;
                // an empty list makes songList.get(0) throw, which also ends in the toast.
                playing();
                // Starts the mic only when none is running, so a song change in mic mode keeps the
                // recorder and timer already in use.
                if (music_mic_flag) {
                    music_Visualizer();
                } else {
                    if (ar == null) {
                        mic_start();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "無法開啟", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Records 16-bit mono PCM at 44100 Hz with the smallest buffer the device allows, and samples
     * it every 300 ms starting at once.
     */
    public void mic_start() {
        minSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(TAG, "minSize::::::" + minSize);
        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minSize);
        ar.startRecording();
        mic_timer = new Timer();
        mic_timer.scheduleAtFixedRate(new RecorderTask(), 0, 300);
    }


    private class RecorderTask extends TimerTask {
        public void run() {
            short[] buffer = new short[minSize];
            // mic mode may have stopped, and the recorder gone, while this run waited
            AudioRecord ar = RGBFanCtrl.this.ar;
            if (ar == null) {
                return;
            }
            ar.read(buffer, 0, minSize);
            // Level is one sample's magnitude as a percent of full scale: 16384 gives 50. Values
            // below 10 are zero-padded, so 7 goes out as "06 07".
            int num = (Math.abs(buffer[10]) * 100) / Short.MAX_VALUE;
            if (num < 10) {
                mBoundService.sendMessage("06 0" + num);
            } else {
                mBoundService.sendMessage("06 " + num);
            }
        }
    }

    /**
     * Does nothing on the last song; because the completion listener calls this, playback ends
     * after the last track.
     */
    private void doNext() {
        if (songList == null || songList.size() == 0 || song_index >= (songList.size() - 1))
            return;
        song_index++;
        isPause = false;
        playing();
        music_Visualizer();
    }

    /**
     * Does nothing at the first song.
     */
    private void doPrev() {
        if (songList == null || songList.size() == 0 || song_index <= 0)
            return;
        song_index--;
        isPause = false;
        playing();
        music_Visualizer();
    }

    /**
     * Always builds a new player for songList[song_index], shows the file name and starts it; the
     * completion listener moves on to the next song.
     */
    private void playing() {
        String id = songList.get(song_index);
        File song_file = new File(id);
        if (mpObject != null) {
            mpObject.release();
            mpObject = null;
        }

        if (mpObject == null) {
            Log.d(TAG, "id::" + id);
            mpObject = MediaPlayer.create(this, Uri.fromFile(song_file));
            mpObject.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    doNext();
                }
            });
        }

        text_music_title.setText(song_file.getName());
        mpObject.start();
    }

    /**
     * Packs shorts into bytes low byte first: 0x1234 becomes 0x34 then 0x12. The output is twice
     * as long as elements.
     */
    public byte[] ShortToByte(short[] input, int elements) {
        int short_index, byte_index;
        int iterations = elements;


        byte[] buffer = new byte[iterations * 2];

        short_index = byte_index = 0;

        for (/*NOP*/; short_index != iterations; /*NOP*/) {
            buffer[byte_index] = (byte) (input[short_index] & 0x00FF);
            buffer[byte_index + 1] = (byte) ((input[short_index] & 0xFF00) >> 8);

            ++short_index;
            byte_index += 2;
        }

        return buffer;
    }

    /**
     * Toggles the drawer anchored at the start edge.
     */
    public void close_open_drawview() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);

        } else {
            mDrawerLayout.openDrawer(Gravity.START);

        }
    }

    /**
     * Returns true only when storage permission is already granted or the device is below API 23.
     * Otherwise it starts the request and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    private Boolean requestStoragePermission() {
        Boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteContactsPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_STORAGE);
            } else {
                isGranted = true;
            }
        } else {
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * Same pattern as requestStoragePermission, for microphone recording.
     */
    private Boolean requestMicPermission() {
        Boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteContactsPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO_PERMISSION);
            } else {
                isGranted = true;
            }
        } else {
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * Only a denial produces feedback, a toast. A grant changes nothing here, so the action that
     * asked has to be started again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "無法開啟", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case REQUEST_RECORD_AUDIO_PERMISSION: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "無法開啟", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
