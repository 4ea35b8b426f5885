/*
 * Starts the MQTT broker that stands in for the app's remote one: a real Moquette broker on this machine
 * (127.0.0.1, a free port), without persistence, and points util.Utils.g_mqttip at it. Tests and the start
 * (AppStart) use it; connected(id) tells whether a client is on; stop() ends it.
 */
package com.alvirex.miotstorylink.stubs;

import com.alvirex.miotstorylink.util.Utils;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

public class Broker {
    private final Server server = new Server();
    public final int port;

    public Broker() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        server.startServer(new MemoryConfig(p));
        Utils.g_mqttip = "tcp://127.0.0.1:" + port;
    }

    /** Whether a client with this id is connected now. */
    public boolean connected(String clientId) {
        for (ClientDescriptor client : server.listConnectedClients()) {
            if (client.getClientID().equals(clientId)) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        server.stopServer();
    }
}
