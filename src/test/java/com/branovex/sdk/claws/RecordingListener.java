/*
 * Stores each ClawsServiceListener callback in a field the tests read, and asserts that every
 * callback except onBinderAvailable runs on the main looper's thread. Under Robolectric that
 * thread is the test thread, and callbacks posted to it run only when await idles the looper, so
 * the tests read the lists on the thread that fills them. devices keeps only the latest list,
 * replaced on each update.
 */
package com.branovex.sdk.claws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Records what a ClawsServiceListener is told, and fails on a callback off the main thread. */
class RecordingListener extends AbstractClawsServiceListener {
    final List<String> errors = new ArrayList<>();
    final List<JSONObject> actions = new ArrayList<>();
    final List<Object[]> transfers = new ArrayList<>();
    /**
     * Starts empty so sees answers false before any update; a test may reset it to forget an old
     * list.
     */
    List<Device> devices = Collections.emptyList();
    ClawsServiceBinder binder;

    @Override
    public void onError(String message) {
        onMainThread();
        errors.add(message);
    }

    @Override
    public void onDeviceListUpdated(List<Device> connectedDevices) {
        onMainThread();
        devices = connectedDevices;
    }

    @Override
    public void onBinderAvailable(ClawsServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onTransferRequested(String assetId, long positionMs, Device sourceDevice) {
        onMainThread();
        transfers.add(new Object[] {assetId, positionMs, sourceDevice});
    }

    @Override
    public void onAction(JSONObject action) {
        onMainThread();
        actions.add(action);
    }

    boolean sees(String deviceName) {
        for (Device device : devices) {
            // Compared this way round, a device with a null name never matches and never throws.
            if (deviceName.equals(device.name)) {
                return true;
            }
        }
        return false;
    }

    private static void onMainThread() {
        assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
    }

    /** Runs the main looper's posted callbacks until the condition holds. */
    static void await(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling first runs callbacks that socket threads have posted, so the condition sees
            // their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after the condition fails, so a condition that already holds passes
            // even with a zero timeout.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause lets background threads post more work before the next idle.
            Thread.sleep(20);
        }
    }
}
