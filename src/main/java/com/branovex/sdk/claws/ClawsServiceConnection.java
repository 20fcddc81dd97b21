package com.branovex.sdk.claws;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Convenience wrapper to reduce boilerplate in activities
 */
public class ClawsServiceConnection implements ServiceConnection {
    /**
     * The url path "/claws/" becomes the socket.io path, and only scheme, host and port form
     * the address.
     */
    private static final String DEFAULT_REMOTE_URL = "https://claws.example/claws/";
    private static final String TAG = "ClawsServiceConnection";
    protected ClawsServiceBinder binder;
    @Nullable
    protected final ClawsServiceListener listener;
    private Context context;

    public ClawsServiceConnection(@Nullable ClawsServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "Claws Android service connected");
        // Store reference to the binder, so we can call service methods through the binder
        binder = (ClawsServiceBinder) service;
        // Register the listener and hand it the binder
        if (listener != null) {
            binder.addListener(listener);
            // The listener is registered before it gets the binder, so events raised during
            // onBinderAvailable already reach it.
            listener.onBinderAvailable(binder);
        }

        // Connects on every bind, using fixed user and device names.
        connectClaws();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "Claws Android service disconnected");
        // Also unbinds and drops the binder, so calls made through this object become no-ops until
        // the next connectService.
        disconnectService();
    }

    /**
     * Connect to Claws, presumably call this right after you connected the service via
     * {@link #connectService(Context)} and you received the binder via ClawsServiceConnection#onServiceConnected
     */
    public void connectClaws() {
        if (binder == null) {
            return;
        }
        try {
            binder.connect(System.getProperty("claws.url", DEFAULT_REMOTE_URL), "user-name-here", "device-name-here");
        } catch (Exception e) {
            Log.e(TAG, "Error while connecting to Claws remote service: " + e.getMessage(), e);
        }
    }

    /**
     * Will bind to a {@link ClawsService} using the given {@link Context}.
     * @param context The context to use.
     */
    public void connectService(Context context) {
        this.context = context;
        // BIND_AUTO_CREATE starts the service if needed. The context is kept for the later unbind.
        this.context.bindService(new Intent(context, ClawsService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Will unbind from the service and cleanup references.
     */
    public void disconnectService() {
        if (binder != null && listener != null) {
            // Removed before the binder is dropped, because afterwards there is no way to reach
            // the service.
            binder.removeListener(listener);
        }
        binder = null;
        if (this.context != null) {
            // Unbinds only after connectService. Clearing the context makes a second call skip
            // unbindService, which would throw on an already unbound connection.
            this.context.unbindService(this);
        }
        this.context = null;
    }

    /**
     * Returns the {@link ClawsServiceBinder} or null if no {@link ClawsService} is bound.
     * @return the binder for interacting with the {@link ClawsService}.
     */
    @Nullable
    public ClawsServiceBinder getBinder() {
        return binder;
    }

    /**
     * Will notify a connected remote control that the transfer was canceled.
     * @param assetId the id of the asset, which transfer was canceled
     * @param sourceDevice the device to inform
     */
    public void emitTransferCanceled(long assetId, Device sourceDevice) {
        // Does nothing before the service is bound or after disconnectService.
        if (binder == null) {
            return;
        }
        binder.emitTransferCanceled(assetId, sourceDevice);
    }

    /**
     * Will notify a connected remote control that the transfer was accepted.
     * @param assetId the id of the asset, which transfer was accepted
     * @param sourceDevice the device to inform
     */
    public void emitTransferAccepted(long assetId, Device sourceDevice) {
        if (binder == null) {
            return;
        }
        binder.emitTransferAccepted(assetId, sourceDevice);
    }
}
