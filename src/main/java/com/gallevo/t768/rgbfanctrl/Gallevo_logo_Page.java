/*
 * Shows a splash logo for three seconds, then routes the user by platform version and Wi-Fi state.
 * onCreate records the screen size through lib so later screens can scale their views, sizes the
 * logo, and starts a worker thread that sleeps and then calls init. init runs on that worker
 * thread, so it posts either dialog to the UI thread, while the Wi-Fi branch starts MainActivity
 * directly and closes this page. Both dialogs can only be left through OK, which finishes the
 * activity.
 */
package com.gallevo.t768.rgbfanctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Gallevo_logo_Page extends Activity {
	private static String TAG="Gallevo_logo_Page";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallevo_logo);
		ImageView img = (ImageView) findViewById(R.id.gallevo_logo);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored first so later readers of lib, such as list rows sized from the width, find a
		// real value; lib returns 0 for a size that was never saved.
		lib.saveUserDeviceWidth(getApplicationContext(), dm.widthPixels);
		Log.d(TAG, "設備寬 : "+dm.widthPixels);
		lib.saveUserDeviceHeight(getApplicationContext(), dm.heightPixels);
		Log.d(TAG, "設備高 : "+dm.heightPixels);
		// The logo fills the screen width and keeps a 930:187 shape; with integer math a
		// 1080-pixel-wide screen gives 1080*187/930 = 217 pixels of height.
		RelativeLayout.LayoutParams pics_params = new RelativeLayout.LayoutParams(dm.widthPixels,dm.widthPixels*187/930);
		pics_params.addRule(RelativeLayout.CENTER_VERTICAL);        
		img.setLayoutParams(pics_params);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Sleeping on a worker thread keeps the logo drawn while waiting; an interrupt
					// skips init, so the page stays up and no navigation happens.
					Thread.sleep(3000);
					// the user may have left the page while it waited
					if (!isFinishing()) {
						init();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		});
		t.start();

	}
	/**
	 * Called from the splash worker thread, not the UI thread. Devices below KITKAT get the
	 * version dialog; otherwise a Wi-Fi network that is connected or connecting leads to
	 * MainActivity, and any other Wi-Fi state shows the Wi-Fi dialog.
	 */
	public void init(){
		ConnectivityManager manager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (wifiNetwork.isConnectedOrConnecting()) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP closes any activities above an existing MainActivity in the task, and
				// finish() drops the splash so Back does not return to it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				// Dialogs must be built on the UI thread and this branch is reached on the worker
				// thread, so the alert is posted through runOnUiThread.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								wifi_aler();
							}
						});
					}
				});
				t.start();

			}

		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SDKAler();
				}
			});

		}
		
	}
	 /**
	  * Not cancelable, so Back and outside taps do nothing; OK is the only way out, and it closes
	  * the page.
	  */
	 public void SDKAler() {
         AlertDialog myAlertDialog = new AlertDialog.Builder(
        		Gallevo_logo_Page.this)
                 .setTitle(R.string.app_name)
                 .setMessage("請確認版本")
                 .setCancelable(false)
                 .setPositiveButton("OK",
                                 new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog,
                                                         int which) {
                                        	 finish();
                                         }
                                 }).create();
         myAlertDialog.show();

 }
	/**
	 * Same pattern as SDKAler: the user must tap OK, which finishes this page rather than checking
	 * Wi-Fi again.
	 */
	public void wifi_aler() {
		AlertDialog myAlertDialog = new AlertDialog.Builder(
				Gallevo_logo_Page.this)
				.setTitle(R.string.app_name)
				.setMessage(
						"Please connect to WI-FI on your mobile phone, and turn on the application again")
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).create();
		myAlertDialog.show();

	}



}
