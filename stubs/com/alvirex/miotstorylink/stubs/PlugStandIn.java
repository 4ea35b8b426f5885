/*
 * Stand-in for the Wi-Fi plugs (SAP S1) that the app sets up and drives over UDP: it replaces the
 * plugs themselves. Each plug has its own access point ("SPLUG-xxxx") and, on it, the setup address
 * (Utils.g_setupip, 10.10.10.1 on a real plug; 127.0.0.1 here) with UDP port 7150. One server on
 * 127.0.0.1:7150 plays that address for every plug: it answers as the plug whose access point the
 * phone is on (currentAp gives the SSID as WifiInfo does), and nobody answers on any other network.
 *
 * Frames as the app builds them: ESC (0x1B), the command byte, two zero bytes, "TIME", the phone's
 * time "yyyy-MM-dd HH:mm:ss" (19 chars), field A padded with spaces to 32, field B padded to 63,
 * then an optional tail. Commands answered: F1 local registration (the plug's queue id).
 */
package com.alvirex.miotstorylink.stubs;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class PlugStandIn implements Closeable {
    public static final int PORT = 7150;
    private static final long LIFETIME_MS = 5 * 60 * 1000;

    /** One plug and its own state. */
    public static class Plug {
        public final String ssid;
        /** The key it gives at registration; the app stores it as device_q. */
        public final String queueId;
        /** Registered in local (offline) mode. */
        public boolean local;

        public Plug(String ssid, String queueId) {
            this.ssid = ssid;
            this.queueId = queueId;
        }
    }

    /** A frame as the app sends it. */
    static class Frame {
        int command;
        String header;
        String time;
        String a;
        String b;
        String tail;

        static Frame parse(byte[] data, int length) {
            if (length < 8 || data[0] != 0x1B) {
                return null;
            }
            Frame f = new Frame();
            f.command = data[1] & 0xFF;
            f.header = field(data, 4, 8, length);
            f.time = field(data, 8, 27, length);
            f.a = field(data, 27, 59, length).trim();
            f.b = field(data, 59, 122, length).trim();
            f.tail = field(data, 122, length, length).replaceAll("\u0000+$", "");
            return f;
        }

        private static String field(byte[] data, int from, int to, int length) {
            to = Math.min(to, length);
            return from >= to ? "" : new String(data, from, to - from, StandardCharsets.US_ASCII);
        }
    }

    public final List<Plug> plugs = new CopyOnWriteArrayList<>();
    private final Supplier<String> currentAp;
    private final DatagramSocket socket;
    private final Thread thread;
    private volatile boolean running = true;

    public PlugStandIn(Supplier<String> currentAp) throws java.io.IOException {
        this.currentAp = currentAp;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        socket.setSoTimeout(200);
        thread = new Thread(this::serve, "PlugStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public Plug add(String ssid, String queueId) {
        Plug plug = new Plug(ssid, queueId);
        plugs.add(plug);
        return plug;
    }

    /** The plug whose access point the phone is on, or null. */
    Plug reachable() {
        String ap = currentAp.get();
        for (Plug plug : plugs) {
            if (("\"" + plug.ssid + "\"").equals(ap)) {
                return plug;
            }
        }
        return null;
    }

    /** The plug's reply to one frame, or null when it says nothing. */
    static byte[] answer(Plug plug, Frame f) {
        switch (f.command) {
            case 0xF1: // local registration: the plug stays on its own network and gives its key
                plug.local = true;
                return plug.queueId.getBytes(StandardCharsets.US_ASCII);
            default:
                return null;
        }
    }

    private void serve() {
        long end = System.currentTimeMillis() + LIFETIME_MS;
        byte[] buf = new byte[1024];
        while (running && System.currentTimeMillis() < end) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (java.io.IOException e) {
                break;
            }
            Frame f = Frame.parse(in.getData(), in.getLength());
            Plug plug = reachable();
            byte[] out = (f == null || plug == null) ? null : answer(plug, f);
            if (out != null) {
                try {
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (java.io.IOException e) {
                    break;
                }
            }
        }
        socket.close();
    }

    @Override
    public void close() {
        running = false;
        socket.close();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
