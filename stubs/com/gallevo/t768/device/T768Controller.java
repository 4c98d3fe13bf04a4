/*
 * Stand-in for Gallevo's T768 fan controller, a device that is not here. A TCP server on port
 * 5487 that greets every connection with "<id>!<name>&", logs every message it receives, answers
 * "000" with its box map, keeps each fan's last colour, brightness and fan level for the fans in
 * a message's mask, stores them as profile N on "4270N..." and answers "4260N..." with profile N
 * as "[[r:g:b:bright:speed:speedmode:fanmode][...][...]]". Nothing else.
 */
package com.gallevo.t768.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class T768Controller {

    public static final int PORT = 5487;

    private final String greeting;
    private final String boxMap;
    private final List<String> received = new ArrayList<String>();
    private final List<Socket> clients = new ArrayList<Socket>();
    /** Per fan: red, green, blue, brightness, fan level. */
    private final int[][] fans = new int[3][5];
    private final Map<String, String> profiles = new HashMap<String, String>();
    private ServerSocket server;

    /** A controller with the given id and name, and control boxes 1 to boxes. */
    public T768Controller(String id, String name, int boxes) {
        greeting = id + "!" + name + "&";
        boxMap = "1".repeat(boxes) + "0".repeat(16 - boxes);
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(PORT));
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    synchronized (this) {
                        clients.add(client);
                    }
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }).start();
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
        }
        for (Socket client : clients) {
            client.close();
        }
    }

    /** Every message received so far, in order. */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            out.write(greeting.getBytes(StandardCharsets.US_ASCII));
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // the app frames nothing: a read is a message, and a message with flags ends at ']'
                for (String message : new String(buffer, 0, n, StandardCharsets.US_ASCII).split("(?<=\\])")) {
                    String answer = receive(message);
                    if (answer != null) {
                        out.write(answer.getBytes(StandardCharsets.US_ASCII));
                    }
                }
            }
        } catch (IOException closed) {
            // the app or stop() closed the connection
        }
    }

    private synchronized String receive(String message) {
        received.add(message);
        if (message.equals("000")) {
            return boxMap;
        } else if (message.startsWith("4270")) {
            profiles.put(message.substring(4, 5), profile());
        } else if (message.startsWith("4260")) {
            return profiles.getOrDefault(message.substring(4, 5), profile());
        } else if (message.startsWith("32 52 0")) { // 32 52 0m 00 RR GG BB [flags]
            set(message.charAt(7), 0, Integer.parseInt(message.substring(12, 14), 16));
            set(message.charAt(7), 1, Integer.parseInt(message.substring(15, 17), 16));
            set(message.charAt(7), 2, Integer.parseInt(message.substring(18, 20), 16));
        } else if (message.startsWith("20")) { // 20m dd[flags]
            set(message.charAt(2), 3, Integer.parseInt(message.substring(4, 6)));
        } else if (message.startsWith("30")) { // 30m 0L[flags]
            set(message.charAt(2), 4, message.charAt(5) - '0');
        }
        return null;
    }

    private void set(char mask, int field, int value) {
        for (int fan = 0; fan < 3; fan++) {
            if (((mask - '0') >> fan & 1) == 1) {
                fans[fan][field] = value;
            }
        }
    }

    private String profile() {
        StringBuilder profile = new StringBuilder("[");
        for (int[] fan : fans) {
            profile.append('[').append(fan[0]).append(':').append(fan[1]).append(':').append(fan[2])
                    .append(':').append(fan[3]).append(':').append(fan[4]).append(":0:0]");
        }
        return profile.append(']').toString();
    }
}
