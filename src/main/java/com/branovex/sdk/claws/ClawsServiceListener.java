package com.branovex.sdk.claws;

import java.util.List;

import org.json.JSONObject;

/**
 * Interface to implement to use the Service and receive all events
 */
public interface ClawsServiceListener {
    /**
     * The service posts these callbacks to the main thread. The device list passed to
     * onDeviceListUpdated is unmodifiable.
     */
    void onError(String message);

    void onDeviceListUpdated(List<Device> connectedDevices);

    void onAction(JSONObject action);

    /**
     * Called once the binder is available. You then could request the list of connected devices from the service
     * @param binder Binder instance to talk to the service
     */
    void onBinderAvailable(ClawsServiceBinder binder);

    void onTransferRequested(String assetId, long position, Device sourceDevice);
}
