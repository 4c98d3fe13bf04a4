/*
 * Keeps one TCP connection to a device at SERVERIP on port 5487 and buffers everything it sends
 * back. onStartCommand, or a bind through onBind, supplies the address; each start closes any
 * previous socket and runs connectSocket on a new thread, which opens the socket, creates the
 * writer used by sendMessage, then appends each received byte to chars until the stream ends.
 * Bound clients reach the instance through LocalBinder and call sendMessage to write,
 * getSocketReturn to copy the bytes received so far, and clearInputStreamBuff to empty the buffer
 * between exchanges.
 */
package com.gallevo.t768.rgbfanctrl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

public class SocketService extends Service {

	/* 連線部分 */
	public static String SERVERIP = "192.168.3";
	public static final int SERVERPORT = 5487;
	InetAddress serverAddr;
	Socket socket;
	PrintWriter out;
	private BufferedReader br;

	public static final String TAG ="SocketService";

	/**
	 * Each received byte is stored as one char holding its value 0–255; access is synchronized on
	 * this list because the reader thread appends while client threads copy or clear it.
	 */
	ArrayList<Character> chars = new ArrayList<Character>(); //回復內容
	
	
	public InputStream inputStream = null;
	

	public class LocalBinder extends Binder {
		public SocketService getService(){
			Log.d(TAG, "LocalBinder...");
			return SocketService.this;
		}
	}

	private final IBinder myBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// Overwrites SERVERIP with the binding intent's "ip" extra; an already open socket keeps
		// its old address until onStartCommand reconnects.
		Bundle bundle = intent.getExtras();    
		Log.d(TAG, ""+bundle.getString("ip"));                 //对Bundle进行解包  
		SERVERIP = bundle.getString("ip");
		Log.d(TAG, "Ibinder onBind method...");
		return myBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate...");
	}
	public void IsBoundable(){
		Toast.makeText(this,"I bind like butter",Toast.LENGTH_LONG).show();
	}

	/**
	 * The write runs on its own thread because Android rejects network I/O on the main thread, and
	 * join() then blocks the caller until it ends, so the call acts synchronously. If
	 * connectSocket has not yet created the writer, or an earlier write failed, the service stops
	 * itself instead of sending.
	 */
	public void sendMessage(final String message){
		Thread th= new Thread(){
			public void run(){
				if(out != null && !out.checkError()){
					Log.d(TAG, "in sendMessage"+message);
					out.print(message);
					out.flush();
				}else{
					SocketService.this.stopSelf();
				}
			}
		};
		th.start();

		try {
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	class connectSocket implements Runnable{  
		public void run(){  
			try {  
				serverAddr = InetAddress.getByName(SERVERIP);  
				Log.e("TCP Client", "C: Connecting..."); 
				Log.d("TCP Client", ""+serverAddr); 
				socket = new Socket(serverAddr, SERVERPORT);
				try {  
					// Autoflush in PrintWriter covers only println, printf and format, not print,
					// hence the explicit flush in sendMessage.
					out = new PrintWriter(new BufferedWriter(  
							new OutputStreamWriter(socket.getOutputStream())),  
							true);
					  inputStream = socket.getInputStream();

					Log.e("TCP Client", "C: Sent.");
					
					Log.e("TCP Client", "C: Done.");
					int i;
					// Reads one byte at a time; the loop ends on -1 at end of stream, or through
					// an exception when the socket is closed by the next onStartCommand or by
					// onDestroy.
					while((i = inputStream.read()) != -1){
			             System.out.println(i+" "+(char)i); 
			             synchronized (chars) {
			                 chars.add((char)i);
			             }
			         } 
				} catch (Exception e) {
					Log.e("TCP", "S: Error", e);
				}
			} catch (Exception e) {
				Log.e("TCP", "C: Error", e);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "onStartCommand...");
		if (intent != null && intent.hasExtra("ip")) {
			SERVERIP = intent.getStringExtra("ip");
		}
		// Closing the previous socket makes its reader thread's blocked read fail, so it stops
		// instead of feeding chars alongside the new connection.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Runnable connect = new connectSocket();  
		new Thread(connect).start();
		// START_STICKY lets the system recreate the service after killing it and call
		// onStartCommand with a null intent, which the null check above handles by keeping the
		// previous SERVERIP.
		return START_STICKY;
	}
	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	};
	public void clearInputStreamBuff(){
		synchronized (chars) {
			chars.clear();
		}
	}

	/**
	 * The copy is taken under the lock, so callers can iterate it while the reader thread keeps
	 * appending.
	 */
	public ArrayList<Character> getSocketReturn() throws IOException {
		synchronized (chars) {
			return new ArrayList<Character>(chars);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();  
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		socket = null; 
	}

}
