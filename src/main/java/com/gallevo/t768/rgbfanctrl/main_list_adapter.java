/*
 * Feeds the main screen's list of scanned hosts, showing the IP and host name of each entry.
 * MainActivity passes its ScanResult2 list through addData, and the adapter keeps that same list
 * object, so the row count follows whatever it holds when the ListView asks. Each row's icon is
 * sized from the width that lib stored on the splash page.
 */
package com.gallevo.t768.rgbfanctrl;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallevo.t768.rgbfanctrl.MainActivity.ScanResult2;

import java.util.ArrayList;

public class main_list_adapter extends BaseAdapter {
	private static String TAG="main_list_adapter";
	private LayoutInflater li;
	private Context context;
	ArrayList<ScanResult2> futures = new ArrayList<ScanResult2>();
	TextView text_name,text_ip;
	ImageView img_title;
	public main_list_adapter(Context context) {
		this.context = context;
		li = LayoutInflater.from(context);
	}

	public void addData(ArrayList<ScanResult2> MainFutures) {
		// Keeps the caller's list reference rather than a copy.
		futures=MainFutures;
		Log.d(TAG, "futures."+futures.size());
	}

	@Override
	public int getCount() {
		return futures.size();
	}

	@Override
	public Object getItem(int position) {
		// With getItem returning null and getItemId returning 0, a click listener gets null from
		// getItemAtPosition and has to look the entry up by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		convertView = li.inflate(R.layout.main_listview_layout, parent, false);
		text_name = (TextView) convertView.findViewById(R.id.main_list_text_name);
		text_ip = (TextView) convertView.findViewById(R.id.main_list_text_ip);
		img_title = (ImageView) convertView.findViewById(R.id.main_list_img_title);
		// A square icon of width*110/1200 pixels: 99 on a 1080-pixel screen, and 0 if no width was
		// saved.
		RelativeLayout.LayoutParams pics_params = new RelativeLayout.LayoutParams(lib.readUserDeviceWidth(context)*110/1200,lib.readUserDeviceWidth(context)*110/1200);
		pics_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pics_params.addRule(RelativeLayout.ALIGN_PARENT_START);
		pics_params.setMargins(20, 0, 20, 0);
		img_title.setLayoutParams(pics_params);

		if(futures !=null){
			// Rows whose host is not open keep the layout's default texts but still take a place
			// in the list.
			if(futures.get(position).isOpen()){
				text_ip.setText(""+futures.get(position).getIp());
				text_name.setText(""+futures.get(position).getHostName());
			}
		}

		return convertView;
	}
}
