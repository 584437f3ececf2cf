/*
 * Stand-in for the relay server behind ws://gt85.example:9000/ws, which can't be had here.
 * It knows each client by the first_name and second_name of its address; a text from client A
 * goes to the connected client whose first_name is A's second_name, and A then gets SENT, or
 * NOT_CLIENT when no such client is connected. Nothing else.
 * Start: see README.md. Tests start it themselves; stubs/hosts points gt85.example at 127.0.0.1.
 */
package relay;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelayServer extends WebSocketServer {
    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();

    public RelayServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new RelayServer(9000).start();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        if (!"/ws".equals(uri.getPath())) {
            conn.close(1008, "unknown path");
            return;
        }
        Map<String, String> names = new HashMap<>();
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) names.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        conn.setAttachment(names);
        clients.put(names.getOrDefault("first_name", ""), conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Map<String, String> names = conn.getAttachment();
        if (names != null) clients.remove(names.getOrDefault("first_name", ""), conn);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Map<String, String> names = conn.getAttachment();
        WebSocket to = clients.get(names.getOrDefault("second_name", ""));
        if (to == null || !to.isOpen()) {
            conn.send("NOT_CLIENT");
            return;
        }
        to.send(text);
        conn.send("SENT");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("Relay listening on " + getAddress());
    }
}
