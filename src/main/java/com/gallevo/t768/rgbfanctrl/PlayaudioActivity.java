/*
 * Lets the user browse a music list and hands the chosen track or folder back to the activity that
 * started this one. Rows come from MusicListAdapter as maps with songArtist, songTitle and
 * songpath keys, and the songArtist value decides whether a tap opens a folder, rejects the file
 * or returns the item. The song field remembers the last tapped row so the all-play button can
 * look for mp3 files there, falling back to the public Music directory. Every result leaves
 * through reMusic with result code 87 and closes the activity.
 */
package com.gallevo.t768.rgbfanctrl;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

public class PlayaudioActivity extends Activity{
	private static String TAG = "PlayaudioActivity";
	private ListView listView;
	private Button btn_allplay;
	private ListAdapter mListAdapter;
	private MediaPlayer mp;
	private MediaController mMediaController;

	/**
	 * Empty until the first row tap; the all-play button tests its size to tell whether a row has
	 * been chosen.
	 */
	HashMap<String,String> song = new HashMap<String, String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.playaudio);  
		
		listView = (ListView) findViewById(R.id.playaudio_list);
		btn_allplay= (Button) findViewById(R.id.playaudio_btn_allplay);
		// The first adapter is built with the literal string "null" as its path and attached on
		// the UI thread.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listView.setAdapter(new MusicListAdapter(getApplicationContext(), "null"));
					}
				});
				
			}
		});
		t.start();
		listView. setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent , View view, int position, long arg3) {
				song = (HashMap<String, String>) parent.getItemAtPosition(position);
				Log.d(TAG, "object:::;;;;"+song);
				Log.d(TAG, "songArtist:::;;;;"+song.get("songArtist"));
				Log.d(TAG, "songTitle:::;;;;"+song.get("songTitle"));
				Log.d(TAG, "songpath:::;;;;"+song.get("songpath"));
				// A "file" row is a folder: the list is rebuilt for its path instead of returning,
				// so the user can go down level by level.
				if("file".equals(song.get("songArtist"))){
					listView.setAdapter(new MusicListAdapter(getApplicationContext(), song.get("songpath")));
				}else if("unknow".equals(song.get("songArtist"))){
					Toast.makeText(getApplicationContext(), "The Application does not support this file format", Toast.LENGTH_LONG).show();
				}else{
					reMusic(song.get("songpath"),song.get("songTitle"));
				}
			}
		});
		btn_allplay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After a folder tap songpath is that folder; after tapping an unsupported row it
				// is a file path, where listFiles returns null and getMp3 returns without any
				// feedback.
				if(song.size()!=0){
					Log.d(TAG, "object:::;;;;"+song.size());
					getMp3(song.get("songpath"));
				}else{
					Log.d(TAG, "song.size() != 0");
					File home = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
					getMp3(home.getPath());
				}
				
 			}
		});
		
	}
	/**
	 * Reuses the launching intent as the result, so its original extras travel back together with
	 * songpath and songTitle.
	 */
	public void reMusic(String path, String getname) {
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("songpath", path);
		bundle.putString("songTitle", getname);
		intent.putExtras(bundle);
		setResult(87, intent);
		finish();
	}
	/**
	 * Once any .mp3 is found it returns the folder path, not a file, with the folder's name as the
	 * title. Example: [a.txt, b.mp3] returns at i = 1; [a.txt, c.jpg] reaches i = 1 as the last
	 * entry and shows the no-mp3 toast; an empty folder shows the toast and the loop never runs.
	 */
	public void getMp3(String path){
		File folder=new File(path);
		File[] listFile = folder.listFiles();
		// folder missing or unreadable
		if(listFile == null){
			return;
		}
		if(listFile.length == 0){
			Toast.makeText(getApplicationContext(), "此列表無mp3檔案", Toast.LENGTH_LONG).show();
		}
		for(int i=0; i<listFile.length; i++){
			     if(listFile[i].getName().endsWith(".mp3"))
			     {
			    	 reMusic(path, folder.getName());
			    	 break;
			     }else if(i == listFile.length-1 && !listFile[i].getName().endsWith(".mp3")){
			    	 Toast.makeText(getApplicationContext(), "此列表無mp3檔案", Toast.LENGTH_LONG).show();
			     }
		}
	}
}
