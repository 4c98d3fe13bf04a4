/*
 * Shows a list of integers as rows of check boxes, each labelled "控制盒 " followed by its number.
 * addData hands over the list, and getView builds or reuses one row per position. A row's checked
 * state is read from RGBFanCtrl.getCtrlBox_flag for its position, and each toggle writes back
 * through RGBFanCtrl.setCtrlBox_flag. Those static per-position flags are the state the rows share
 * with that class.
 */
package com.gallevo.t768.rgbfanctrl;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.util.ArrayList;

 public class CtrlBox_list_adapter extends BaseAdapter {
	 
	    private static String TAG = CtrlBox_list_adapter.class
	    		.getSimpleName();
	    private LayoutInflater li;
	    private Context context ;
	    public CtrlBox_list_adapter(Context c)
	    {
	    	context = c;
	    	li = LayoutInflater.from(context);

	    }
	    ArrayList<Integer> chars = new ArrayList<Integer>();
		/**
		 * Keeps a reference to the caller's list, not a copy, so the row count always follows that
		 * list's current size once notifyDataSetChanged is called.
		 */
		public void addData(ArrayList<Integer> data){
			chars = data;
			Log.d(TAG, "futures."+chars.size());
		}
		@Override
		public int getCount() {
			return chars.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		 @Override  
	    public long getItemId(int position) {  
	        return 0;  
	    } 
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 ViewHolder holder = null;
		        // Only a newly inflated row gets a holder with its CheckBox looked up; a recycled
		        // row gets the same holder back through its tag.
		        if (convertView == null) {
		            convertView = LayoutInflater.from(context).inflate(R.layout.ctrlbox_list_adapter, parent, false);
		            holder = new ViewHolder();
		            holder.tv=(CheckBox)convertView.findViewById(R.id.left_menu_text_01);
		            {	 
		            	// This log runs only when a row is first inflated, so recycled rows never
		            	// reach it.
		            	Log.d(TAG, "控制盒 " + chars.get(position).toString() + " switch  " + RGBFanCtrl.getCtrlBox_flag(position));
		            
		            }
		            convertView.setTag(holder);
		         
		        } 
		        else 
		        {
		            holder = (ViewHolder) convertView.getTag();
		        } 
		        // a recycled row takes this position's label, state and flag: the listener first,
		        // so that setChecked does not reach the flag of the row's previous position
		        holder.tv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            @Override
		            public void onCheckedChanged(CompoundButton buttonView,
		                    boolean isChecked) {
		                RGBFanCtrl.setCtrlBox_flag(position, isChecked);
		            }
		        });
		        holder.tv.setText("控制盒 " + chars.get(position).toString());
		        holder.tv.setChecked(RGBFanCtrl.getCtrlBox_flag(position));
		        
			return convertView;
		}
		
		/**
		 * Caches the row's CheckBox so that recycled rows skip findViewById.
		 */
		private static class ViewHolder {
	        ImageView im;
	        CheckBox tv;
	    }
}
