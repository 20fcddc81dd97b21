package com.branovex.sdk.claws;

import android.os.Binder;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Binder for easy access to the {@link ClawsService} service from an Activity.
 */
public class ClawsServiceBinder extends Binder {
    /**
     * Holds the service itself, so this binder only works in the same process, where clients cast
     * the IBinder to this class.
     */
    private final ClawsService clawsService;

    public ClawsServiceBinder(@NonNull ClawsService clawsService) {
        this.clawsService = clawsService;
    }

    /**
     * Call this before the service can be used.
     *
     * @param url        The server url
     * @param userId     The user id of the connecting user
     * @param deviceName The device name that should be shown in the devices list
     * @throws Exception Throws with the respective error in case of an error
     */
    public void connect(String url, String userId, String deviceName) throws Exception {
        // The arguments only take effect when the service has no socket. Otherwise the existing
        // socket is reconnected with its old credentials.
        clawsService.connect(url, userId, deviceName);
    }

    @NonNull
    public List<Device> getConnectedDevices() {
        return clawsService.getConnectedDevices();
    }

    /**
     * Pick another device and request a transfer of playback of the given asset to it.
     *
     * @param assetId      Some sort of common asset id, this could either be the ID of the asset
     *                     just playing back on the device or the dash/hls Asset id
     * @param positionMs   The position the the asset should resume playback
     * @param targetDevice Which device to target
     * @param callback     Called for ACK response
     */
    public void transfer(String assetId, long positionMs, Device targetDevice, ClawsService.TransferCallback callback) {
        // Does nothing but log if the service never connected. The callback runs on the socket
        // thread.
        clawsService.transfer(assetId, positionMs, targetDevice, callback);
    }

    /**
     * Explicitly call this method before you shutdown the service. This will properly disconnect.
     */
    public void disconnect() {
        clawsService.disconnect();
    }

    /**
     * Add a client (usually in an activity) as listener so it receives all events.
     *
     * @param listener the listener to add
     */
    public void addListener(ClawsServiceListener listener) {
        clawsService.addListener(listener);
    }

    /**
     * Remove a client (usually in an activity) as listener so it doesn't receive events anymore.
     *
     * @param listener the listener to remove
     */
    public void removeListener(ClawsServiceListener listener) {
        clawsService.removeListener(listener);
    }

    /**
     * Sent only while the socket is connected. Otherwise the acknowledgement is dropped without
     * notice.
     */
    public void emitTransferCanceled(long assetId, Device sourceDevice) {
        clawsService.emitTransferCanceled(assetId, sourceDevice);
    }

    public void emitTransferAccepted(long assetId, Device sourceDevice) {
        clawsService.emitTransferAccepted(assetId, sourceDevice);
    }
}
