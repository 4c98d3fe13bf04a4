/*
 * Persists the screen width and height measured on the splash page so other screens can size views
 * from them. Each value lives in its own SharedPreferences file named after its key, and reads
 * return 0 when nothing has been saved.
 */
package com.gallevo.t768.rgbfanctrl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class lib {
	 /**
	  * Holds only the last file opened; every method reassigns it before use.
	  */
	 private static SharedPreferences settings;
	public static void saveUserDeviceWidth(final Context context,final int width){
		settings=context.getSharedPreferences(
				"width", Activity.MODE_PRIVATE);
		// apply() writes to disk in the background, but a following read already sees the new
		// value.
		settings.edit().putInt("width", width).apply();
	}

	public static void saveUserDeviceHeight(final Context context,final int height){
		settings=context.getSharedPreferences(
				"height", Activity.MODE_PRIVATE);
		settings.edit().putInt("height", height).apply();
		
	}

	public static int readUserDeviceWidth(Context context){
		settings=context.getSharedPreferences(
				"width", Activity.MODE_PRIVATE);
		int width= settings.getInt("width", 0);
		return width;
	}
	public static int readUserDeviceHeight(Context context){
		settings=context.getSharedPreferences(
				"height", Activity.MODE_PRIVATE);
		int height= settings.getInt("height", 0);
		return height;
	}
}
