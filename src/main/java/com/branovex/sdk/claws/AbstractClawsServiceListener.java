/*
 * Implements every listener callback with an empty body, so a subclass overrides only the events
 * it needs before it is registered with the service or passed to a service connection.
 */
package com.branovex.sdk.claws;

import java.util.List;

import org.json.JSONObject;

/**
 * Empty default implementation of the {@link ClawsServiceListener} interface for convenience.
 */
public abstract class AbstractClawsServiceListener implements ClawsServiceListener {
    @Override
    public void onError(String message) {

    }

    @Override
    public void onDeviceListUpdated(List<Device> connectedDevices) {

    }

    @Override
    public void onBinderAvailable(ClawsServiceBinder binder) {

    }

    @Override
    public void onTransferRequested(String assetId, long positionMs, Device sourceDevice) {

    }

    @Override
    public void onAction(JSONObject action) {

    }
}
