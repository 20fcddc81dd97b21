/*
 * Runs a socket.io client inside a bound Android service so clients can see the other devices of a
 * user and hand playback between them. connect() builds the socket once and registers its
 * handlers, and after each successful connect a login is sent with the stored user id and device
 * name. Incoming device lists, actions and transfer requests are parsed on the socket's threads,
 * then posted to the main thread, where each registered listener is called. Transfer requests and
 * acknowledgements go out over the same socket, and the binder returned from onBind exposes these
 * calls to clients.
 */
package com.branovex.sdk.claws;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClawsService extends Service {
    private static final String TAG = "ClawsService";
    /**
     * Null until connect() builds it, and set back to null by the disconnect handler once the
     * socket is no longer active; most senders check it before use.
     */
    private Socket socket;
    /**
     * Stored by connect() for the login sent on each connect, and cleared together with the
     * socket.
     */
    private String userId;
    @Nullable
    private String deviceName;
    /**
     * Latest peer list from the server, without this device; null until the first deviceList
     * event.
     */
    private List<Device> connectedDevices;
    /**
     * Connect errors since the last successful connect; the connect handler resets it to 0.
     */
    private int reconnectTries = 0;
    /**
     * One binder instance serves every bind, so all clients reach this same service object.
     */
    private ClawsServiceBinder binder = new ClawsServiceBinder(this);

    /**
     * Copy-on-write, so the notify loops iterate a snapshot, and a listener may add or remove
     * listeners during a callback without a ConcurrentModificationException.
     */
    @NonNull
    private final CopyOnWriteArrayList<ClawsServiceListener> listeners =
            new CopyOnWriteArrayList<>();
    /**
     * Created in onCreate and bound to the main looper; the notify methods post through it so
     * listeners run on the main thread whatever thread the socket event came from.
     */
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
    }

    /**
     * Builds and configures the socket only when none exists; while one exists, new url, userId
     * and deviceName arguments are ignored. A malformed url makes URI.create throw
     * IllegalArgumentException.
     */
    public void connect(String url, @NonNull String userId, @Nullable String deviceName) throws URISyntaxException {
        if (socket == null) {
            if (deviceName == null) {
                // A null name becomes "Android " followed by the value of Build.MODEL.
                deviceName = generateDeviceName();
            }
            this.userId = userId;
            this.deviceName = deviceName;

            IO.Options options = new IO.Options();
            URI uri = URI.create(url);

            // connect to scheme, host and port only and pass the URL path as socket.io path
            String host = uri.getHost();
            options.path = uri.getPath();
            socket = IO.socket(uri.getScheme()+"://"+host+(uri.getPort() == -1 ? "" : ":"+uri.getPort()), options);

            socket
                    .on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            com.branovex.logutils.Log.e(TAG, "Claws connect error: " + args);
                            // Counts errors since the last successful connect, which resets it.
                            // The eleventh error disconnects the socket.
                            reconnectTries++;
                            if (reconnectTries > 10) {
                                com.branovex.logutils.Log.e(TAG, "Claws connection failed, aborting");
                                notifyError("Claws connection failed, aborting");
                                if (socket != null) {
                                    socket.disconnect();
                                }
                            }
                        }
                    })
                    .on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            com.branovex.logutils.Log.i(TAG, "Disconnected from Claws Socket");
                            // After a network drop the socket stays active and reconnects by
                            // itself, so it is kept. Clearing a closed socket lets the next
                            // connect() build a new one with fresh credentials.
                            if (socket.isActive()) {
                                return;
                            }
                            socket = null;
                            ClawsService.this.userId = null;
                            ClawsService.this.deviceName = null;
                        }
                    }).on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            com.branovex.logutils.Log.i(TAG, "Connected to Claws service");
                            // The reset makes the eleven-error limit apply to one unbroken run of
                            // failures, and the login is repeated on every connect, including
                            // automatic reconnects.
                            reconnectTries = 0;
                            emitLogin();
                        }
                    })
                    .on("deviceList", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            try {
                                com.branovex.logutils.Log.d(TAG, "Received device list of connected devices");
                                ArrayList<Device> devList = new ArrayList<>();
                                // The first argument is cast straight to a JSONArray of objects
                                // that carry id and name strings.
                                JSONArray devices = (JSONArray) args[0];
                                for (int i = 0; i < devices.length(); i++) {
                                    JSONObject deviceObject = devices.getJSONObject(i);
                                    String id = deviceObject.getString("id");
                                    // It seems we receive ourselves as well, skip device entry for our own connection
                                    if (("/#" + socket.id()).equals(id)) {
                                        continue;
                                    }
                                    Device dev = new Device(id, deviceObject.getString("name"));
                                    devList.add(dev);
                                }
                                // The list is replaced and never changed in place, so views handed
                                // out earlier stay fixed; a JSONException drops the whole update
                                // and keeps the previous list.
                                connectedDevices = devList;
                                notifyDeviceListUpdate();
                            } catch (JSONException e) {
                                com.branovex.logutils.Log.e(TAG, "Error while parsing device list: " + e.getMessage(), e);
                            }
                        }
                    })
                    .on("action", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            // Passed on unparsed; every listener gets the same JSONObject
                            // instance.
                            JSONObject action = (JSONObject) args[0];
                            com.branovex.logutils.Log.d(TAG, "Received action: " + action.toString());
                            notifyAction(action);
                        }
                    })
                    .on("transferAsset", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            // A missing assetId or source field raises JSONException, which is
                            // logged, and the request is dropped without notifying listeners.
                            try {
                                JSONObject data = (JSONObject) args[0];
                                String assetId = data.getString("assetId");
                                long position = 0;
                                try {
                                    position = data.getLong("position");
                                } catch (Exception e) {
                                    position = Long.parseLong(data.getString("position"));
                                }
                                JSONObject source = data.getJSONObject("source");
                                Device sourceDevice = new Device(
                                        source.getString("id"),
                                        source.getString("name"));
                                notifyTransferAsset(assetId, position, sourceDevice);
                            } catch (JSONException e) {
                                com.branovex.logutils.Log.e(TAG, "Error while parsing transfer data!");
                            }
                        }
                    })
            ;

        }
        // Runs for a new socket and for a kept one, so calling connect() again restarts a socket
        // that exists but is not connected.
        if (!socket.connected()) {
            socket.connect();
        }
    }

    /**
     * Each notify method hands its arguments to a Runnable posted to the main handler, so
     * listeners run later on the main thread, in registration order.
     */
    private void notifyTransferAsset(final String assetId, final long position, final Device sourceDevice) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ClawsServiceListener listener : listeners) {
                    listener.onTransferRequested(assetId, position, sourceDevice);
                }
            }
        });
    }

    /**
     * Called only by the connect error handler once the retries are used up.
     */
    private void notifyError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ClawsServiceListener listener : listeners) {
                    listener.onError(message);
                }
            }
        });
    }

    private void notifyDeviceListUpdate() {
        // The list is captured when the event is handled, so a later update cannot change what
        // this posted callback delivers.
        final List<Device> currentList = getConnectedDevices();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ClawsServiceListener listener : listeners) {
                    listener.onDeviceListUpdated(currentList);
                }
            }
        });
    }

    private void notifyAction(final JSONObject action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ClawsServiceListener listener : listeners) {
                    listener.onAction(action);
                }
            }
        });
    }

    /**
     * Also called from onDestroy; does nothing when no socket exists.
     */
    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    private String generateDeviceName() {
        return "Android " + android.os.Build.MODEL;
    }

    @NonNull
    public List<Device> getConnectedDevices() {
        // Before the first device list arrives this returns an empty list, and afterwards a
        // read-only view of the latest list.
        if (connectedDevices == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(connectedDevices);
    }

    /**
     * Needs a socket but not a live connection; with no socket it logs a warning and returns
     * without calling the callback.
     */
    public void transfer(String id, long positionMs, Device targetDevice, final TransferCallback callback) {
        if (socket == null) {
            com.branovex.logutils.Log.w(TAG, "Not connected! Can not transfer Asset");
            return;
        }
        if (callback != null) {
            // once registers a one-shot handler for the next transferAck from the server, whatever
            // asset that ack names. The callback runs on the socket thread rather than the main
            // thread, and a JSONException leaves it uncalled.
            socket.once("transferAck", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JSONObject response = (JSONObject) args[0];
                    try {
                        callback.onTransferAck(response.getString("assetId"), response.getString("state"));
                    } catch (JSONException e) {
                        com.branovex.logutils.Log.e(TAG, "Error while parsing transfer ACK response: " + e.getMessage(), e);
                    }
                }
            });
        }

        try {
            JSONObject data = new JSONObject();
            data.put("assetId", id);
            // The id of targetDevice selects the receiver, and the position is sent as a decimal
            // string, so 90000 becomes "90000".
            data.put("targetDeviceId", targetDevice.id);
            data.put("positionMs", String.valueOf(positionMs));
            socket.emit("transferAsset", data);
        } catch (JSONException e) {
            com.branovex.logutils.Log.e(TAG, "Error preparing transfer data: " + e.getMessage(), e);
        }
    }

    private void emitLogin() {
        // Skipped when not connected; the connect handler calls it again after each connect.
        if (socket == null || !socket.connected()) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            // The device name is sent under the deviceId key.
            data.put("deviceId", deviceName);
            socket.emit("login", data);
        } catch (JSONException e) {
            com.branovex.logutils.Log.e(TAG, "Error while preparing data: " + e.getMessage(), e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Duplicates are ignored, so a listener added twice is still called once per event.
     */
    public void addListener(ClawsServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ClawsServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Answers a transfer request with state canceled for the source device. When the socket is
     * missing or not connected, nothing is sent and nothing is reported. Here assetId is sent as a
     * number, whereas transfer() sends it as a string.
     */
    public void emitTransferCanceled(long assetId, Device source) {
        if (socket == null || !socket.connected()) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("assetId", assetId);
            data.put("sourceId", source.id);
            data.put("state", "canceled");
            socket.emit("transferAck", data);
        } catch (JSONException e) {
            com.branovex.logutils.Log.e(TAG, "Error while preparing data: " + e.getMessage(), e);
        }
    }

    /**
     * Same message as emitTransferCanceled, but with state accepted.
     */
    public void emitTransferAccepted(long assetId, Device sourceDevice) {
        if (socket == null || !socket.connected()) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("assetId", assetId);
            data.put("sourceId", sourceDevice.id);
            data.put("state", "accepted");
            socket.emit("transferAck", data);
        } catch (JSONException e) {
            com.branovex.logutils.Log.e(TAG, "Error while preparing data: " + e.getMessage(), e);
        }
    }

    /**
     * Receives the assetId and state strings of the server's transferAck reply to transfer().
     */
    public interface TransferCallback {
        void onTransferAck(String assetId, String state);
    }
}
