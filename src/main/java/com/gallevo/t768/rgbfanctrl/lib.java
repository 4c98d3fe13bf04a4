package com.gallevo.t768.rgbfanctrl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class lib {
	 private static SharedPreferences settings;
	public static void saveUserDeverWidth(final Context context,final int width){
		settings=context.getSharedPreferences(
				"width", Activity.MODE_PRIVATE);
		settings.edit().putInt("width", width).apply();
	}

	public static void saveUserDeverHeight(final Context context,final int hright){
		settings=context.getSharedPreferences(
				"height", Activity.MODE_PRIVATE);
		settings.edit().putInt("height", hright).apply();
		
	}

	public static int readUserDeverWidth(Context context){
		settings=context.getSharedPreferences(
				"width", Activity.MODE_PRIVATE);
		int width= settings.getInt("width", 0);
		return width;
	}
	public static int readUserDeverHeight(Context context){
		settings=context.getSharedPreferences(
				"height", Activity.MODE_PRIVATE);
		int height= settings.getInt("height", 0);
		return height;
	}
}
