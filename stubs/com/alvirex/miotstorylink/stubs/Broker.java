/*
 * Stand-in for the app's remote MQTT broker: a small MQTT 3.1/3.1.1 broker on this machine (127.0.0.1, a free
 * port) that points util.Utils.g_mqttip at itself. Tests and the start (AppStart) use it; connected(id) tells
 * whether a client is on; stop() ends it.
 * It takes CONNECT (a second connection with the same client id replaces the first), SUBSCRIBE and UNSUBSCRIBE of
 * exact topic names, PUBLISH at QoS 0 (the only QoS the app and the plugs use), handed on to every subscriber of
 * the topic, PINGREQ and DISCONNECT, which closes the connection. It keeps no retained messages or sessions.
 * Moquette (from Maven Central) served here before; under load it dropped a client whose SUBSCRIBE or DISCONNECT
 * arrived before the broker had marked its CONNACK as sent, and the app's client then reconnected and was dropped
 * again without end, so a screen's send or its leaving hung.
 */
package com.alvirex.miotstorylink.stubs;

import com.alvirex.miotstorylink.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Broker {
    public final int port;
    private final ServerSocket server;
    /** The connected clients by client id. */
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public Broker() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        port = server.getLocalPort();
        Thread t = new Thread(this::accept, "Broker");
        t.setDaemon(true);
        t.start();
        Utils.g_mqttip = "tcp://127.0.0.1:" + port;
    }

    /** Whether a client with this id is connected now. */
    public boolean connected(String clientId) {
        return clients.containsKey(clientId);
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Client c : clients.values()) {
            c.close();
        }
    }

    private void accept() {
        while (running) {
            try {
                Client c = new Client(server.accept());
                Thread t = new Thread(c::serve, "Broker-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client connection: its packets are read and answered on its own thread; anyone may send to it. */
    private class Client {
        final Socket socket;
        final Set<String> topics = ConcurrentHashMap.newKeySet();
        String id;

        Client(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (running) {
                    int header = in.read();
                    if (header < 0) {
                        break;
                    }
                    int length = 0;
                    for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                        b = in.readUnsignedByte();
                        length |= (b & 0x7F) << shift;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    if (!handle(header >> 4, body)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            }
            close();
        }

        /** Answers one packet; false when the connection is to end. */
        boolean handle(int type, byte[] body) {
            int[] at = {0};
            switch (type) {
                case 1: { // CONNECT: protocol name, level, flags, keep-alive, then the client id
                    string(body, at);
                    at[0] += 4;
                    id = string(body, at);
                    Client old = clients.put(id, this);
                    if (old != null && old != this) {
                        old.close();
                    }
                    send(0x20, new byte[]{0, 0});
                    return true;
                }
                case 3: { // PUBLISH at QoS 0: topic, then the payload
                    String topic = string(body, at);
                    byte[] packet = publish(topic, Arrays.copyOfRange(body, at[0], body.length));
                    for (Client c : clients.values()) {
                        if (c.topics.contains(topic)) {
                            c.write(packet);
                        }
                    }
                    return true;
                }
                case 8: { // SUBSCRIBE: message id, then topic and QoS pairs; each is granted at QoS 0
                    at[0] = 2;
                    ByteArrayOutputStream ack = new ByteArrayOutputStream();
                    ack.write(body, 0, 2);
                    while (at[0] < body.length) {
                        topics.add(string(body, at));
                        at[0]++;
                        ack.write(0);
                    }
                    send(0x90, ack.toByteArray());
                    return true;
                }
                case 10: // UNSUBSCRIBE: message id, then topics
                    at[0] = 2;
                    while (at[0] < body.length) {
                        topics.remove(string(body, at));
                    }
                    send(0xB0, new byte[]{body[0], body[1]});
                    return true;
                case 12: // PINGREQ
                    send(0xD0, new byte[0]);
                    return true;
                default: // DISCONNECT, or what this broker does not take
                    return false;
            }
        }

        /** A length-prefixed UTF-8 string at at[0]; at[0] moves past it. */
        String string(byte[] body, int[] at) {
            int n = ((body[at[0]] & 0xFF) << 8) | (body[at[0] + 1] & 0xFF);
            String s = new String(body, at[0] + 2, n, StandardCharsets.UTF_8);
            at[0] += 2 + n;
            return s;
        }

        byte[] publish(String topic, byte[] payload) {
            byte[] name = topic.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(name.length >> 8);
            body.write(name.length & 0xFF);
            body.write(name, 0, name.length);
            body.write(payload, 0, payload.length);
            return packet(0x30, body.toByteArray());
        }

        byte[] packet(int header, byte[] body) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            int n = body.length;
            do {
                int b = n & 0x7F;
                n >>= 7;
                out.write(n > 0 ? b | 0x80 : b);
            } while (n > 0);
            out.write(body, 0, body.length);
            return out.toByteArray();
        }

        void send(int header, byte[] body) {
            write(packet(header, body));
        }

        synchronized void write(byte[] packet) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (id != null) {
                clients.remove(id, this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
