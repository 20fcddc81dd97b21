package com.branovex.sdk.claws;

import static com.branovex.sdk.claws.RecordingListener.await;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ClawsServiceConnectionTest extends WithClawsServer {
    private ServiceController<ClawsService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: Android creates the service and hands its binder to bindService. */
    @Before
    public void provideService() {
        service = Robolectric.buildService(ClawsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ClawsService.class), service.get().onBind(null));
    }

    @Test
    public void connectServiceHandsListenerTheBinderAndDisconnectServiceUnbinds() {
        RecordingListener listener = new RecordingListener();
        ClawsServiceConnection connection = new ClawsServiceConnection(listener);
        connection.connectService(app);
        // The shadow delivers onServiceConnected through the main looper, so the binder arrives
        // only once the looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // assertSame holds only while onBind gives the same binder on each call.
        assertSame(service.get().onBind(null), listener.binder);
        assertSame(listener.binder, connection.getBinder());

        connection.disconnectService();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        service.destroy();
    }

    @Test
    public void boundServiceLogsInWithFixedNamesAtClawsUrl() throws Exception {
        ClawsServiceConnection connection = new ClawsServiceConnection(new RecordingListener());
        connection.connectService(app);

        ServiceController<ClawsService> other = Robolectric.buildService(ClawsService.class).create();
        RecordingListener otherEvents = new RecordingListener();
        ClawsServiceBinder otherBinder = (ClawsServiceBinder) other.get().onBind(null);
        otherBinder.addListener(otherEvents);
        otherBinder.connect(URL, "user-name-here", "Second device");
        // The bound service gets its binder only when await idles the main looper, and it is then
        // expected to log in as user-name-here under device-name-here.
        await(10000, () -> otherEvents.sees("device-name-here"));

        connection.disconnectService();
        service.destroy();
        await(10000, () -> !otherEvents.sees("device-name-here"));
        other.destroy();
    }
}
