// Stand-in for the Claws server, which can't be had here: a small socket.io server on
// netty-socketio, written from what ClawsService sends and expects. It keeps the logged-in
// connections of each user and passes device lists, transfers, acknowledgements and actions
// between them. `mvn test-compile exec:java` starts it on 127.0.0.1, port 80, path /claws.
package claws.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClawsServer {
    private static final String ID_PREFIX = "/#";
    private final SocketIOServer server;
    /** Session id of each logged-in connection to its user id and device name. */
    private final Map<UUID, String[]> logins = new ConcurrentHashMap<>();

    public ClawsServer(int port) {
        Configuration config = new Configuration();
        config.setContext("/claws");
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);

        server.addEventListener("login", Map.class, (client, data, ack) -> {
            log("login", data);
            String userId = (String) data.get("userId");
            logins.put(client.getSessionId(), new String[] {userId, (String) data.get("deviceId")});
            sendDeviceList(userId);
        });
        server.addDisconnectListener(client -> {
            String[] login = logins.remove(client.getSessionId());
            log("disconnect", client.getSessionId());
            if (login != null) {
                sendDeviceList(login[0]);
            }
        });
        server.addEventListener("transferAsset", Map.class, (client, data, ack) -> {
            log("transferAsset", data);
            Map<String, Object> transfer = new LinkedHashMap<>();
            transfer.put("assetId", data.get("assetId"));
            transfer.put("position", data.get("positionMs"));
            transfer.put("source", device(client.getSessionId()));
            send((String) data.get("targetDeviceId"), "transferAsset", transfer);
        });
        server.addEventListener("transferAck", Map.class, (client, data, ack) -> {
            log("transferAck", data);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("assetId", data.get("assetId"));
            answer.put("state", data.get("state"));
            send((String) data.get("sourceId"), "transferAck", answer);
        });
        server.addEventListener("action", Map.class, (client, data, ack) -> {
            log("action", data);
            String[] sender = logins.get(client.getSessionId());
            if (sender == null) {
                return;
            }
            for (UUID session : sessionsOf(sender[0])) {
                if (!session.equals(client.getSessionId())) {
                    sendTo(session, "action", data);
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    private List<UUID> sessionsOf(String userId) {
        List<UUID> sessions = new ArrayList<>();
        for (Map.Entry<UUID, String[]> login : logins.entrySet()) {
            if (login.getValue()[0].equals(userId)) {
                sessions.add(login.getKey());
            }
        }
        return sessions;
    }

    private Map<String, Object> device(UUID session) {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("id", ID_PREFIX + session);
        String[] login = logins.get(session);
        device.put("name", login == null ? null : login[1]);
        return device;
    }

    private void sendDeviceList(String userId) {
        List<UUID> sessions = sessionsOf(userId);
        List<Map<String, Object>> devices = new ArrayList<>();
        for (UUID session : sessions) {
            devices.add(device(session));
        }
        for (UUID session : sessions) {
            sendTo(session, "deviceList", devices);
        }
    }

    private void send(String deviceId, String event, Object data) {
        if (deviceId != null && deviceId.startsWith(ID_PREFIX)) {
            sendTo(UUID.fromString(deviceId.substring(ID_PREFIX.length())), event, data);
        }
    }

    private void sendTo(UUID session, String event, Object data) {
        SocketIOClient client = server.getClient(session);
        if (client != null) {
            client.sendEvent(event, data);
        }
    }

    private static void log(String event, Object data) {
        System.out.println("ClawsServer " + event + ": " + data);
    }

    public static void main(String[] args) throws InterruptedException {
        new ClawsServer(80).start();
        Thread.currentThread().join();
    }
}
