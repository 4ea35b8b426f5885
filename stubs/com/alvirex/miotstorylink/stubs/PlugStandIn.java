/*
 * Stand-in for the Wi-Fi plugs (SAP S1) that the app sets up and drives over UDP: it replaces the
 * plugs themselves. Each plug has its own access point ("SPLUG-xxxx") and, on it, the setup address
 * (Utils.g_setupip, 10.10.10.1 on a real plug; 127.0.0.1 here) with UDP port 7150. One server on
 * 127.0.0.1:7150 plays that address for every plug: it answers as the plug whose access point the
 * phone is on (currentAp gives the SSID as WifiInfo does), and nobody answers on any other network.
 *
 * Frames as the app builds them: ESC (0x1B), the command byte, two zero bytes, "TIME", the phone's
 * time "yyyy-MM-dd HH:mm:ss" (19 chars), field A padded with spaces to 32, field B padded to 63,
 * then an optional tail. Commands answered: F1 local registration (the plug's queue id); EE online
 * setup (A = home SSID, B = home password; the plug keeps both, gives its queue id, then joins that
 * network); EF "RETV", asked on its status access point "M" + ssid once set up: how the join went.
 *
 * Online side: joining is judged against the networks the plugs can hear (networks, SSID → password,
 * declared by the tests): OK, FAIL01 (it can't hear that network), FAIL02 (wrong password), FAIL03
 * (on the network but it could not reach the broker). Once joined it goes online, goOnline(Utils.g_mqttip):
 * a fusesource MQTT client with client id = its queue id, subscribed to topic = queue id; each message
 * (command (6 chars) + the phone's MAC (17) + data) goes through dispatch and the reply is published to
 * topic = that MAC.
 */
package com.alvirex.miotstorylink.stubs;

import com.alvirex.miotstorylink.util.Utils;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
        /** The home network's SSID and password it was sent at online setup (F(0xEE)); null before. */
        public volatile String homeSsid;
        public volatile String homePassword;
        /** What it answers to RETV: OK, FAIL01, FAIL02 or FAIL03; null until it has tried to join. */
        volatile String joinResult;
        /** Its broker connection while online, else null. */
        private volatile BlockingConnection online;
        private Thread onlineThread;

        public Plug(String ssid, String queueId) {
            this.ssid = ssid;
            this.queueId = queueId;
        }

        public boolean isOnline() {
            return online != null && online.isConnected();
        }

        /** After online setup: joins the home network it was sent, if it can hear it, then goes online. */
        void joinHome(Map<String, String> networks) {
            String password = networks.get(homeSsid);
            if (password == null) {
                joinResult = "FAIL01";
            } else if (!password.equals(homePassword)) {
                joinResult = "FAIL02";
            } else {
                try {
                    if (!isOnline()) {
                        goOnline(Utils.g_mqttip);
                    }
                    joinResult = "OK";
                } catch (Exception e) {
                    joinResult = "FAIL03";
                }
            }
        }

        /** Connects to the broker as its queue id and answers the messages on that topic. */
        public void goOnline(String brokerUri) throws Exception {
            MQTT mqtt = new MQTT();
            mqtt.setHost(brokerUri);
            mqtt.setClientId(queueId.trim());
            mqtt.setConnectAttemptsMax(1);
            mqtt.setReconnectAttemptsMax(0);
            BlockingConnection c = mqtt.blockingConnection();
            c.connect();
            c.subscribe(new Topic[]{new Topic(queueId.trim(), QoS.AT_MOST_ONCE)});
            online = c;
            onlineThread = new Thread(() -> serveOnline(c), "PlugStandIn-" + queueId.trim());
            onlineThread.setDaemon(true);
            onlineThread.start();
        }

        private void serveOnline(BlockingConnection c) {
            long end = System.currentTimeMillis() + LIFETIME_MS;
            try {
                while (online == c && System.currentTimeMillis() < end) {
                    Message m = c.receive(200, TimeUnit.MILLISECONDS);
                    if (m == null) {
                        continue;
                    }
                    String payload = new String(m.getPayload(), StandardCharsets.US_ASCII);
                    m.ack();
                    if (payload.length() < 6) {
                        continue;
                    }
                    String rest = payload.substring(6);
                    String mac = rest.substring(0, Math.min(17, rest.length()));
                    String reply = dispatch(payload.substring(0, 6), rest.substring(mac.length()));
                    if (reply != null) {
                        c.publish(mac, reply.getBytes(StandardCharsets.US_ASCII), QoS.AT_MOST_ONCE, false);
                    }
                }
            } catch (Exception e) {
                // the broker went away: the plug is offline
            } finally {
                if (online == c) {
                    online = null;
                }
                try {
                    c.disconnect();
                } catch (Exception e) {
                    // already gone
                }
            }
        }

        /** The plug's reply to one control command (UDP F2 or MQTT) and its data, or null when it says nothing. */
        String dispatch(String command, String data) {
            switch (command) {
                default:
                    return null;
            }
        }

        void goOffline() {
            Thread t = onlineThread;
            online = null;
            if (t != null) {
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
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
    /** The Wi-Fi networks the plugs can hear: SSID → password. */
    public final Map<String, String> networks = new ConcurrentHashMap<>();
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

    /** The plug whose access point (or, once set up online, its status access point "M" + ssid) the phone is on, or null. */
    Plug reachable() {
        String ap = currentAp.get();
        for (Plug plug : plugs) {
            if (("\"" + plug.ssid + "\"").equals(ap)
                    || (plug.homeSsid != null && ("\"M" + plug.ssid + "\"").equals(ap))) {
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
            case 0xEE: // online setup: keeps the home network it is sent and gives its key
                plug.local = false;
                plug.homeSsid = f.a;
                plug.homePassword = f.b;
                plug.joinResult = null;
                return plug.queueId.getBytes(StandardCharsets.US_ASCII);
            case 0xEF: // RETV: how joining the home network went
                return plug.joinResult == null ? null : plug.joinResult.getBytes(StandardCharsets.US_ASCII);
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
                if (f.command == 0xEE) { // set up: it leaves its access point and joins the home network
                    plug.joinHome(networks);
                }
            }
        }
        socket.close();
    }

    @Override
    public void close() {
        running = false;
        socket.close();
        for (Plug plug : plugs) {
            plug.goOffline();
        }
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
