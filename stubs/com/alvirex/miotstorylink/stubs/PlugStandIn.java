/*
 * Stand-in for the Wi-Fi plugs (SAP S1) that the app sets up and drives over UDP: it replaces the
 * plugs themselves. Each plug has its own access point ("SPLUG-xxxx") and, on it, the setup address
 * (Utils.g_setupip, 10.10.10.1 on a real plug; 127.0.0.1 here) with UDP port 7150. One server on
 * 127.0.0.1:7150 plays that address for every plug: it answers as the plug whose access point the
 * phone is on (currentAp gives the SSID as WifiInfo does), and nobody answers on any other network.
 * A plug registered in local mode also runs its own network "L" + its SSID, where the control
 * screen reaches it at the subnet broadcast address (127.0.0.1 here).
 *
 * Frames as the app builds them: ESC (0x1B), the command byte, two zero bytes, "TIME", the phone's
 * time "yyyy-MM-dd HH:mm:ss" (19 chars), field A padded with spaces to 32, field B padded to 63,
 * then an optional tail. Commands answered: F1 local registration (the plug's queue id); F2 local
 * control (A = command + phone MAC, B = the plug's key, tail = data such as the schedule or repeat
 * entries of SETTIS / SETRTS), answered by the plug's one dispatch; EE online
 * setup (A = home SSID, B = home password; the plug keeps both, gives its queue id, then joins that
 * network); EF "RETV", asked on its status access point "M" + ssid once set up: how the join went.
 *
 * Joining is judged against the networks the plugs can hear (networks, SSID → password, declared by
 * the tests): OK, FAIL01 (it can't hear that network), FAIL02 (wrong password), FAIL03 (on the network
 * but it could not reach the broker). Once joined it goes online, goOnline(Utils.g_mqttip).
 *
 * Online, a plug replaces the plug on the MQTT broker (Plug.goOnline): it takes the payloads the app
 * publishes to its queue id (command + phone MAC + data), runs them through the same dispatch and
 * publishes the reply to the topic named by the phone MAC.
 *
 * Firmware: online, UPGRAD names the image "splug_<version>.bin" and the plug answers USTART and takes
 * that version; locally the app uploads the image over TCP to the setup address, port 8080 (127.0.0.1:8080
 * here): its decimal size, a newline, then the bytes. The plug whose access point the phone is on takes
 * it when exactly that many bytes arrive before the upload ends, and runs the firmware the app carries
 * (Utils.SPLUG_VERSION).
 */
package com.alvirex.miotstorylink.stubs;

import com.alvirex.miotstorylink.util.Utils;

import java.io.Closeable;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class PlugStandIn implements Closeable {
    public static final int PORT = 7150;
    /** The TCP port of the local firmware upload. */
    public static final int UPLOAD_PORT = 8080;
    private static final long LIFETIME_MS = 5 * 60 * 1000;
    /** The phone MAC that follows the command in a payload: "xx:xx:xx:xx:xx:xx". */
    private static final int MAC_LENGTH = 17;

    /** One plug and its own state. */
    public class Plug {
        public final String ssid;
        /** The key it gives at registration; the app stores it as device_q. */
        public final String queueId;
        /** Registered in local (offline) mode. */
        public boolean local;
        /** Relay and mood light: 1 on, 0 off. */
        public volatile int power;
        public volatile int mood;
        /** Its firmware version. */
        public String version = "1.1.0";
        /** Its clock: the wall time it was last set to (as UTC millis) and when that was. */
        private long clockSetTo = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
        private long clockSetAt = System.currentTimeMillis();
        /** Its time zone, whole hours from UTC, as SETTIZ sets it; its clock moves with it. */
        public volatile int zone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        /** The countdown timer SETTMR set ("M/onoff/yyyy:M:d/00:startMin:endMin"); "" when none. */
        public volatile String timer = "";
        /** The home network's SSID and password it was sent at online setup (F(0xEE)); null before. */
        public volatile String homeSsid;
        public volatile String homePassword;
        /** What it answers to RETV: OK, FAIL01, FAIL02 or FAIL03; null until it has tried to join. */
        volatile String joinResult;
        /** What SETTIS and SETRTS last set: its schedule and its repeat entries, comma-separated; "" for none. */
        public volatile String schedule = "";
        public volatile String repeat = "";
        /** Its broker connection while online, else null. */
        private volatile BlockingConnection connection;

        public Plug(String ssid, String queueId) {
            this.ssid = ssid;
            this.queueId = queueId;
        }

        public boolean isOnline() {
            return connection != null && connection.isConnected();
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

        /** Its clock now, "yyyy/MM/dd HH:mm". */
        public synchronized String clock() {
            return utc("yyyy/MM/dd HH:mm").format(clockSetTo + System.currentTimeMillis() - clockSetAt);
        }

        /** "RET=<mood><power>=<version>=<clock>". */
        String status() {
            return "RET=" + mood + power + "=" + version + "=" + clock();
        }

        /**
         * The one dispatch, for local frames and MQTT messages alike: the plug's reply to a command
         * (6 chars) and its data (for STATUS the phone's time "yyyy-MM-dd HH:mm:ss", which sets the
         * plug's clock; for SETTIS / SETRTS the entries it keeps), or null when it says nothing.
         */
        public synchronized String reply(String command, String data) {
            switch (command) {
                case "STATUS":
                case "STATU0":
                    try {
                        clockSetTo = utc("yyyy-MM-dd HH:mm:ss").parse(data.trim()).getTime();
                        clockSetAt = System.currentTimeMillis();
                    } catch (ParseException e) {
                        // no time given: the clock runs on
                    }
                    return status();
                case "RELAON":
                case "RELAOF":
                    power = command.endsWith("ON") ? 1 : 0;
                    return status();
                case "MOODON":
                case "MOODOF":
                    mood = command.endsWith("ON") ? 1 : 0;
                    return status();
                case "SETTIS": // schedule: online it says OK, locally it echoes what it now holds
                    schedule = data.trim();
                    return "TIS=" + (local ? schedule : "OK");
                case "SETRTS": // repeat entries, answered the same way
                    repeat = data.trim();
                    return "RTS=" + (local ? repeat : "OK");
                case "SETTMR": // the countdown timer; no data cancels it. Online it confirms, locally it echoes
                    timer = data.trim();
                    return "TMR=" + (local ? timer : "OK");
                case "SETTIZ": { // the zone in whole hours: its clock moves by the change
                    int hours;
                    try {
                        hours = Integer.parseInt(data.trim());
                    } catch (NumberFormatException e) {
                        return null;
                    }
                    clockSetTo += (hours - zone) * 3600000L;
                    zone = hours;
                    return "TIZ=" + (local ? String.valueOf(hours) : "OK");
                }
                case "UPGRAD": { // fetches the image named "splug_<version>.bin" and runs it
                    String image = data.trim();
                    if (!image.matches("splug_.+\\.bin")) {
                        return null;
                    }
                    version = image.substring(6, image.length() - 4);
                    return "USTART";
                }
                default:
                    return null;
            }
        }

        /**
         * Puts the plug on the broker: client id and topic = its queue id; a daemon thread answers each
         * message (command + MAC + data) through reply() on the topic named by the MAC, until the
         * stand-in closes or its lifetime ends. It waits with receive() alone: in this client a
         * receive that timed out keeps its place and swallows the next message.
         */
        public void goOnline(String brokerUri) throws Exception {
            MQTT mqtt = new MQTT();
            mqtt.setHost(brokerUri);
            mqtt.setClientId(queueId.trim());
            mqtt.setConnectAttemptsMax(3);
            BlockingConnection connection = mqtt.blockingConnection();
            connection.connect();
            connection.subscribe(new Topic[]{new Topic(queueId.trim(), QoS.AT_MOST_ONCE)});
            this.connection = connection;
            online.add(connection);
            Thread t = new Thread(() -> {
                try {
                    while (running) {
                        Message m = connection.receive();
                        String payload = new String(m.getPayload(), StandardCharsets.US_ASCII);
                        m.ack();
                        if (payload.length() < 6 + MAC_LENGTH) {
                            continue;
                        }
                        String mac = payload.substring(6, 6 + MAC_LENGTH);
                        String out = reply(payload.substring(0, 6), payload.substring(6 + MAC_LENGTH));
                        if (out != null) {
                            connection.publish(mac, out.getBytes(StandardCharsets.US_ASCII), QoS.AT_MOST_ONCE, false);
                        }
                    }
                } catch (Exception e) {
                    // offline: the stand-in closed or the broker went away
                }
            }, "PlugStandIn-online");
            t.setDaemon(true);
            t.start();
            threads.add(t);
        }
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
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
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final List<BlockingConnection> online = new CopyOnWriteArrayList<>();
    private final Supplier<String> currentAp;
    private final DatagramSocket socket;
    private final Thread thread;
    private ServerSocket uploads;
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
        try {
            uploads = new ServerSocket();
            uploads.setReuseAddress(true);
            uploads.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), UPLOAD_PORT));
            uploads.setSoTimeout(200);
            Thread t = new Thread(this::takeUploads, "PlugStandIn-upload");
            t.setDaemon(true);
            t.start();
            threads.add(t);
        } catch (java.io.IOException e) {
            // the port is taken on this machine: the plugs answer on UDP alone
            System.err.println("PlugStandIn: no firmware upload on port " + UPLOAD_PORT + ": " + e);
        }
    }

    /** The local firmware upload: "<size>\n" and the image; the plug reached takes it when exactly all of it arrives. */
    private void takeUploads() {
        long end = System.currentTimeMillis() + LIFETIME_MS;
        while (running && System.currentTimeMillis() < end) {
            try (Socket s = uploads.accept()) {
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) != '\n' && c >= 0 && line.length() < 20; ) {
                    line.append((char) c);
                }
                long size = Long.parseLong(line.toString().trim());
                long got = 0;
                byte[] buf = new byte[1024];
                for (int n; got < size && (n = in.read(buf, 0, (int) Math.min(buf.length, size - got))) > 0; ) {
                    got += n;
                }
                Plug plug = reachable();
                // exactly the announced size: the upload ends (the app closes its socket) after it
                if (plug != null && plug.local && size > 0 && got == size && in.read() < 0) {
                    plug.version = Utils.SPLUG_VERSION;
                }
            } catch (SocketTimeoutException e) {
                // no upload yet, or it stopped short
            } catch (java.io.IOException | NumberFormatException e) {
                // not an upload
            }
        }
    }

    public Plug add(String ssid, String queueId) {
        Plug plug = new Plug(ssid, queueId);
        plugs.add(plug);
        return plug;
    }

    /** The plug whose access point (its own, "L" + ssid once local, "M" + ssid once set up online) the phone is on, or null. */
    Plug reachable() {
        String ap = currentAp.get();
        for (Plug plug : plugs) {
            if (("\"" + plug.ssid + "\"").equals(ap) || (plug.local && ("\"L" + plug.ssid + "\"").equals(ap))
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
            case 0xF2: { // control: A = command (+ MAC), B = the key; only its owner's key is taken
                if (!plug.queueId.trim().equals(f.b)) {
                    return "FAILPW".getBytes(StandardCharsets.US_ASCII);
                }
                String command = f.a.length() < 6 ? f.a : f.a.substring(0, 6);
                String out = plug.reply(command, command.startsWith("STATU") ? f.time : f.tail);
                return out == null ? null : out.getBytes(StandardCharsets.US_ASCII);
            }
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
        goOffline();
    }

    /** Ends every plug's broker connection, which ends its thread. */
    private void goOffline() {
        for (BlockingConnection c : online) {
            try {
                c.kill();
            } catch (Exception e) {
                // already gone
            }
        }
    }

    @Override
    public void close() {
        running = false;
        socket.close();
        try {
            if (uploads != null) {
                uploads.close();
            }
        } catch (java.io.IOException e) {
            // already closed
        }
        goOffline();
        try {
            thread.join(1000);
            for (Thread t : threads) {
                t.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
