/*
 * Finds this device's site-local address, keeps its first three octets and probes addresses .0
 * through .254 of that range for an open SocketService.SERVERPORT. Each probe runs on a 20-thread
 * pool; a connected host sends its name ending in '&', and every ScanResult built as open appends
 * a ScanResult2 to futures2 under a lock. When the pool has drained, futures2 goes to the list
 * adapter. A tapped row, or the typed address on connect, then opens RGBFanCtrl with that address
 * in the "ip" extra. scanIP has to be set before scanComputer runs, which is why onCreate joins
 * the lookup thread first.
 */
package com.gallevo.t768.rgbfanctrl;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    private static final int NB_THREADS = 3;
    private static String TAG = MainActivity.class.getSimpleName();
    ImageView img_connect, img_titleBar;
    EditText edit_ip;
    TextView text_search, text_title, text_titleBat_text;
    View view_line_01, view_line_02;
    ListView listView;
    main_list_adapter main_list_adapter;
    ArrayAdapter<String> adapter;
    WifiManager wifii;
    DhcpInfo dhcpInfo;
    InetAddress host;
    ProgressDialog progressDialog ;
    private String[] strGroup = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);


        img_titleBar = (ImageView) findViewById(R.id.main_img_titleBar);
        // The title bar's height is the readUserDeviceWidth value times 216/1080: a value of 1080
        // gives 216 px, and 720 gives 144.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                lib.readUserDeviceWidth(getApplicationContext()) * 216 / 1080

        );
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        img_titleBar.setLayoutParams(params);

        text_titleBat_text = (TextView) findViewById(R.id.main_text_titleBat_text);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params1.addRule(RelativeLayout.ALIGN_BOTTOM, img_titleBar.getId());
        params1.setMargins(0, 0, 0, 50);
        text_titleBat_text.setLayoutParams(params1);

        text_title = (TextView) findViewById(R.id.main_text_select);

        view_line_01 = findViewById(R.id.main_line_title);
        // Both divider lines span three quarters of that width and are 5 px high; a width of 1080
        // gives 810 px.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                lib.readUserDeviceWidth(getApplicationContext()) * 3 / 4,
                5
        );
        params2.addRule(RelativeLayout.BELOW, text_title.getId());
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        view_line_01.setLayoutParams(params2);

        view_line_02 = findViewById(R.id.main_line_title_2);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                lib.readUserDeviceWidth(getApplicationContext()) * 3 / 4,
                5
        );
        params3.addRule(RelativeLayout.CENTER_VERTICAL);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params3.setMargins(0, 0, 0, 60);
        view_line_02.setLayoutParams(params3);


        text_search = (TextView) findViewById(R.id.main_text_search);

        edit_ip = (EditText) findViewById(R.id.main_editText);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params4.addRule(RelativeLayout.BELOW, text_search.getId());
        // A fifth of the width as margin on each side leaves the address field three fifths wide.
        params4.setMargins(lib.readUserDeviceWidth(getApplicationContext()) / 5, 0, lib.readUserDeviceWidth(getApplicationContext()) / 5, 0);
        edit_ip.setLayoutParams(params4);

        listView = (ListView) findViewById(R.id.main_list);
        main_list_adapter = new main_list_adapter(MainActivity.this);
        listView.setAdapter(main_list_adapter);


        img_connect = (ImageView) findViewById(R.id.main_img_connect);
        // The connect button is square, 230/1200 of the width per side: 1200 gives 230 px, and
        // 1080 gives 207.
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                lib.readUserDeviceWidth(getApplicationContext()) * 230 / 1200,
                lib.readUserDeviceWidth(getApplicationContext()) * 230 / 1200
        );
        params5.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        img_connect.setLayoutParams(params5);

        // The string "null" is the fallback, so the log shows that text whenever the reflective
        // lookup in getHostName fails.
        Log.d(TAG, "本機設備名稱:::" + getHostName("null"));


        // The lookup thread writes the shared field scanIP, and the join below is what makes that
        // value visible before the scan reads it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String netIPaddress = getipaddress();
                // no site-local address (Wi-Fi off): nothing to scan
                if (netIPaddress != null) {
                    scanIP = getUnsignedFromIp(netIPaddress);
                }


            }
        };

        thread.start();
        // Block this thread until the lookup thread finishes
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The scan is posted back to the UI thread because scanComputer shows a ProgressDialog and
        // notifies the list adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        scanComputer(scanIP);
                    }
                });
            }
        }).start();
        init();
    }

    public void init() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position indexes futures2, the list that scanComputer passed to the adapter.
                startService(futures2.get(position).getIp());


            }
        });
    }

    public String intToIP(int i) {
        System.out.println("i=" + i);
        // Reads the low byte as the first octet: 0x0103A8C0 gives 192.168.3.1.
        String ip = (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
        System.out.println("ip=" + ip);
        return ip;
    }

    public void getName() {
        Thread t;
        t = new Thread() {
            @Override
            public void run() {
                // getPCname may make reverse name lookups, so it runs on its own thread here.
                getPCname("192.168.3.180");
            }
        };
        t.start();
    }

    String scanIP;

    public void scanComputer(String s_scanIP) {
        Log.i(TAG, "start scanComputer...");
        progressDialog = ProgressDialog.show(this,"讀取中", "請等待...", true);
        // Earlier results are cleared first, so a rescan through scan_ip starts from an empty
        // list.
        if (futures != null) futures.clear();
        if (futures2 != null) futures2.clear();


        // The 255 probes share 20 threads, and each connect waits at most 200 ms.
        ExecutorService executor = Executors.newFixedThreadPool(20);

        for (int i = 0; s_scanIP != null && i < 255; i++) {

            String ip = s_scanIP + "." + i;
            Log.d(TAG, "scanIP:::" + ip);
            futures.add(portIsOpen(executor, ip, SocketService.SERVERPORT, 200));
        }
        // shutdown accepts no new tasks but lets queued probes run; awaitTermination then blocks
        // until every probe has returned, which is when futures2 is complete.
        executor.shutdown();
        // Wait until all threads are finish
        Log.i(TAG, "Waiting for executor to terminate...");
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);


            Log.i(TAG, "refinish list view...");
            // futures2 fills in the order the probes finished, not in address order.
            main_list_adapter.addData(futures2);
            main_list_adapter.notifyDataSetChanged();
            progressDialog.dismiss();
            Log.i(TAG, "Finish for executor to terminate...");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void connect(View v) {
        // Passes whatever text is in the field to RGBFanCtrl as the address.
        startService(edit_ip.getText().toString());
    }

    public void scan_ip(View v) {
        // Takes the same path as at start-up and rescans with the prefix found in onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        scanComputer(scanIP);
                    }
                });
            }
        }).start();

    }


    /**
     * Starts the RGBFanCtrl activity, passing use_ip in the bundle under the "ip" key.
     */
    public void startService(String use_ip) {
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        bundle.putString("ip", use_ip);
        intent.putExtras(bundle);

        intent.setClass(MainActivity.this, RGBFanCtrl.class);
        startActivity(intent);
    }

    /**
     * Returns the first non-loopback address of the requested family, treating an address as IPv4
     * when it has no ':'. An IPv6 result loses any '%' zone suffix and is upper-cased, so
     * fe80::1%wlan0 becomes FE80::1. Any exception, or no match, yields an empty string.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf
                        .getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        Log.d(TAG, "sAddr::" + sAddr);

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone
                                // suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr
                                        .substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // eat exceptions
        return "";
    }

    /**
     * Returns the first address, in interface enumeration order, that is both non-loopback and
     * site-local (for IPv4: 10/8, 172.16/12 or 192.168/16). It returns null when there is none or
     * the interfaces cannot be listed.
     */
    public String getipaddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.d(TAG, "ip1--" + inetAddress);
                    Log.d(TAG, "ip2--" + inetAddress.getHostAddress());

                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress.isSiteLocalAddress()) {
                        String ipAddress = inetAddress.getHostAddress()
                                .toString();
                        Log.d(TAG, "ipAddress:::" + ipAddress);
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    /**
     * Logs columns 0, 3 and 1 of each whitespace-split line of the kernel ARP table; the first
     * line read is the table's header row. Any error, including a line with fewer than four
     * columns, ends the read and is logged.
     */
    private void getARP() {
        String ARP_CACHE = "/proc/net/arp";

        try {
            BufferedReader br = new BufferedReader(new FileReader(ARP_CACHE));
            String line;

            while ((line = br.readLine()) != null) {

                String[] tokens;
                tokens = line.split("\\s+");

                Log.d(TAG, "ip:::" + tokens[0] + "::Device::" + tokens[3] + "   " + tokens[1]);

            }
            br.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Holds only the open hosts, appended from pool threads by the ScanResult constructor under a
     * lock on this list; it is the list handed to the adapter and indexed by row clicks.
     */
    final ArrayList<ScanResult2> futures2 = new ArrayList<ScanResult2>();


    /**
     * Holds one Future per probed address; its results are never read through get, only through
     * the side effect on futures2.
     */
    final ArrayList<Future<ScanResult>> futures = new ArrayList<Future<ScanResult>>();

    /**
     * Submits one probe and returns at once. The probe yields an open result with the name the
     * host sends, or a closed one named "無法辨識" on any failure.
     */
    public Future<ScanResult> portIsOpen(final ExecutorService es,
                                         final String ip, final int port, final int timeout) {
        return es.submit(new Callable<ScanResult>() {
            @Override
            // Open a socket and try to connect
            public ScanResult call() {

                Socket tt_socket = new Socket();
                try {
                    tt_socket.connect(new InetSocketAddress(ip, port), timeout);
                    // a host that never ends its name must not hold the scan
                    tt_socket.setSoTimeout(timeout);
                    InputStream inputStream = tt_socket.getInputStream();
                    String host_name = "";
                    while (true) {
                        if (tt_socket.isConnected()) {

                            int b;

                            b = inputStream.read();
                            if (b == -1) {
                                // stream ended before the terminator arrived
                                throw new IOException("connection closed");
                            }
                            System.out.println(b + " " + (char) b);
                            host_name += (char) b;
                            // The '&' is removed and the text between the first and second '!'
                            // becomes the name: "ID!Box1&" gives "Box1". Text without a '!' makes
                            // index 1 fail, and the catch turns that into a closed result.
                            if (((char) b) == '&') {
                                host_name = host_name.replace("&", "");
                                String[] host_name_h = host_name.split("!");
                                tt_socket.close();
                                return new ScanResult(ip, true, host_name_h[1]);

                            }
                        } else {
                            tt_socket.close();
                            Log.d(TAG, ip + ":::" + "true");
                            return new ScanResult(ip, true, "User");
                        }
                    }
                } catch (Exception ex) {
                    // A refused or timed-out connect, an early close or a malformed name all end
                    // here; the socket is closed before the closed result is returned.
                    try {
                        tt_socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return new ScanResult(ip, false, "無法辨識");
            }
        });
    }

    /**
     * Building one with isOpen true also records a ScanResult2 copy in futures2. Since the
     * constructor runs on pool threads, the lock keeps concurrent adds to that ArrayList from
     * interleaving.
     */
    class ScanResult {
        String ip;
        boolean isOpen;
        String hostname;

        public ScanResult(String ip, boolean isOpen, String hostname) {
            this.ip = ip;
            this.isOpen = isOpen;
            this.hostname = hostname;
            if (isOpen)
                synchronized (futures2) {
                    futures2.add(new ScanResult2(ip, isOpen, hostname));
                }
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public void setOpen(boolean isOpen) {
            this.isOpen = isOpen;
        }
    }

    /**
     * Holds one open host as kept in futures2; it is built only by ScanResult's constructor.
     */
    class ScanResult2 {
        private String ip;
        private boolean isOpen;
        private String hostname;

        ScanResult2(String ip, boolean isOpen, String hostname) {
            this.ip = ip;
            this.isOpen = isOpen;
            this.hostname = hostname;
        }

        public String getIp() {
            return ip;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public String getHostName() {
            return hostname;
        }
    }

    /**
     * Resolves params[0], reads its canonical host name and tries to reach it within 1000 ms,
     * storing 1 or 0. Only the name is returned. On a resolution or I/O error the stack trace is
     * printed and the HostBean's hostname is returned as it stands.
     */
    public class NetTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            HostBean host = new HostBean();
            host.ipAddress = params[0];

            InetAddress addr = null;
            try {

                addr = InetAddress.getByName(host.ipAddress);

                host.hostname = addr.getCanonicalHostName();
                host.isAlive = addr.isReachable(1 * 1000) ? 1 : 0;
                Log.d(TAG, "addr:::" + addr.getHostName());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return host.hostname;
        }
    }

    public static String getIpFromLongUnsigned(long ip_long) {
        String ip = "";
        for (int k = 3; k > -1; k--) {
            ip = ip + ((ip_long >> k * 8) & 0xFF) + ".";
        }
        // trim the trailing .
        return ip.substring(0, ip.length() - 1);
    }

    public static long getUnsignedLongFromIp(String ip_addr) {
        String[] parts = ip_addr.split("\\.");

        long ip_s = (long) Integer.parseInt(parts[0]) * 16777216 + Integer.parseInt(parts[1]) * 65536 + Integer.parseInt(parts[2]) * 256 + Integer.parseInt(parts[3]);
        return ip_s;
    }

    public static String getUnsignedFromIp(String ip_addr) {
        String[] parts = ip_addr.split("\\.");
        ip_addr = parts[0] + "." + parts[1] + "." + parts[2];
        return ip_addr;
    }

    public static void getPCname(String IP) {
        InetAddress address = null;
        try {
            getIpFromLongUnsigned(180);
            byte[] ipAddr = InetAddress.getByName(IP).getAddress();

            InetAddress addresss = InetAddress.getByAddress(ipAddr);
            Log.e(TAG, "Q::" + addresss + " ::" + addresss.getHostName() + " " + addresss.getCanonicalHostName());


            address = InetAddress.getByAddress(ipAddr);

            Log.d(TAG, "hostNAME :::: " + address);
            Log.d(TAG, "hostNAME :::: " + address.getHostName());
            Log.d(TAG, "hostNAME :::: " + address.getCanonicalHostName());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void ping() {
        try {
            // Runs the command and logs its standard output line by line; failing to start it
            // surfaces as the caught IOException.
            Process proc = Runtime.getRuntime().exec("/system/bin/net view");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Log.d(TAG, "line:::" + line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public  static String getHostName(String defValue) {
        try {
            // Calls Build's private static getString(String) by reflection to read the
            // net.hostname property; any failure, including a null result, returns defValue.
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            return getString.invoke(null, "net.hostname").toString();
        } catch (Exception ex) {
            return defValue;
        }
    }
}
