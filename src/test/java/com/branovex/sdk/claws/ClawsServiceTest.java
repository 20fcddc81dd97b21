package com.branovex.sdk.claws;

import static com.branovex.sdk.claws.RecordingListener.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClawsServiceTest extends WithClawsServer {
    private static final String USER = "user-1";

    private final List<ServiceController<ClawsService>> services = new ArrayList<>();
    private ClawsServiceBinder a;
    private ClawsServiceBinder b;
    private final RecordingListener aEvents = new RecordingListener();
    private final RecordingListener bEvents = new RecordingListener();

    @Before
    public void connectTwoDevices() throws Exception {
        a = newBinder(aEvents);
        b = newBinder(bEvents);
        a.connect(URL, USER, "Device A");
        b.connect(URL, USER, null);
        // Both sides are awaited because every test assumes A lists exactly B and B lists Device A
        // before it starts.
        await(10000, () -> aEvents.devices.size() == 1 && bEvents.sees("Device A"));
    }

    @After
    public void destroyServices() {
        for (ServiceController<ClawsService> service : services) {
            service.destroy();
        }
    }

    private ClawsServiceBinder newBinder(ClawsServiceListener listener) {
        ServiceController<ClawsService> controller = Robolectric.buildService(ClawsService.class).create();
        services.add(controller);
        ClawsServiceBinder binder = (ClawsServiceBinder) controller.get().onBind(null);
        binder.addListener(listener);
        return binder;
    }

    @Test
    public void connectedDevicesSeeEachOtherButNotThemselves() {
        // B connected with a null name, so its name is expected to fall back to "Android " plus
        // Build.MODEL; each list is expected to leave out the device receiving it.
        assertEquals("Android " + Build.MODEL, aEvents.devices.get(0).name);
        assertEquals(1, bEvents.devices.size());
        assertEquals("Android " + Build.MODEL, a.getConnectedDevices().get(0).name);
        assertEquals("Device A", b.getConnectedDevices().get(0).name);
    }

    @Test
    public void transferReachesTargetAndAcknowledgementsReachSender() throws Exception {
        List<String> acks = new CopyOnWriteArrayList<>();
        ClawsService.TransferCallback recordAck = (assetId, state) -> acks.add(assetId + " " + state);
        a.transfer("42", 1500L, a.getConnectedDevices().get(0), recordAck);
        await(10000, () -> bEvents.transfers.size() == 1);
        Object[] request = bEvents.transfers.get(0);
        assertEquals("42", request[0]);
        assertEquals(1500L, request[1]);
        Device source = (Device) request[2];
        assertEquals("Device A", source.name);

        // B answers with an int id and the source Device it was handed, and A's callback must
        // still record it as "42 accepted".
        b.emitTransferAccepted(42, source);
        await(10000, () -> acks.size() == 1);
        a.transfer("43", 0L, a.getConnectedDevices().get(0), recordAck);
        await(10000, () -> bEvents.transfers.size() == 2);
        // The source is taken from the second request rather than reused from the first.
        b.emitTransferCanceled(43, (Device) bEvents.transfers.get(1)[2]);
        await(10000, () -> acks.size() == 2);
        assertEquals("[42 accepted, 43 canceled]", acks.toString());
    }

    @Test
    public void actionFromAnotherClientOfTheUserReachesListener() throws Exception {
        IO.Options options = new IO.Options();
        options.path = "/claws/";
        // The socket.io client would read a path in the URL as a namespace, so the path is cut off
        // and given as options.path instead; this relies on URL ending in /claws/.
        Socket remote = IO.socket(URL.replace("/claws/", ""), options);
        remote.on(Socket.EVENT_CONNECT, args -> {
            try {
                remote.emit("login", new JSONObject().put("userId", USER).put("deviceId", "Remote"));
                remote.emit("action", new JSONObject().put("type", "pause"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        remote.connect();
        try {
            // Both A and B must get the action, as each is another client of the sender's user.
            await(10000, () -> aEvents.actions.size() == 1 && bEvents.actions.size() == 1);
            assertEquals("pause", aEvents.actions.get(0).getString("type"));
        } finally {
            remote.disconnect();
        }
    }

    @Test
    public void removedListenerGetsNothingAndListenerAddedTwiceIsCalledOnce() throws Exception {
        RecordingListener removed = new RecordingListener();
        b.addListener(removed);
        b.removeListener(removed);
        // bEvents is already registered by newBinder, so this second add must not make it hear
        // each request twice.
        b.addListener(bEvents);
        List<Device> counted = new ArrayList<>();
        b.addListener(new AbstractClawsServiceListener() {
            @Override
            public void onTransferRequested(String assetId, long position, Device sourceDevice) {
                counted.add(sourceDevice);
            }
        });
        a.transfer("7", 0L, a.getConnectedDevices().get(0), null);
        await(10000, () -> counted.size() == 1);
        // By the time the last listener has the request, bEvents must hold it exactly once.
        assertEquals(1, bEvents.transfers.size());
        assertTrue(removed.transfers.isEmpty());
    }

    @Test
    public void disconnectDropsDeviceAndNextConnectBuildsFreshSocket() throws Exception {
        a.disconnect();
        await(10000, () -> bEvents.devices.isEmpty());
        a.connect(URL, USER, "Device A2");
        await(10000, () -> bEvents.sees("Device A2"));
        // Seeing Device A2 but not Device A shows the reconnect logged in again under the new
        // name.
        assertFalse(bEvents.sees("Device A"));
    }

    @Test
    public void droppedConnectionLogsInAgainAndCountsErrorsAfreshUntilDisconnected() throws Exception {
        // Six connect errors a drop: twelve in all, but never more than ten since a connect.
        for (int drop = 0; drop < 2; drop++) {
            b.disconnect();
            await(10000, () -> aEvents.devices.isEmpty());
            // With the server stopped, A's connection drops and keeps failing to connect; the
            // baseline is read now so only this outage's errors count.
            stopServer();
            long errors = connectErrors();
            await(40000, () -> connectErrors() >= errors + 6);
            startServer();
            // Cleared so the list B held before the drop can't satisfy the next wait.
            bEvents.devices = List.of();
            b.connect(URL, USER, null);
            // B can see Device A only once A has logged in again after the restart.
            await(15000, () -> bEvents.sees("Device A"));
        }
        // A must not have reported giving up, though both outages together brought at least twelve
        // connect errors.
        assertTrue(aEvents.errors.isEmpty());
        a.disconnect();
        // B is logged in at this point, so A leaving B's list shows A's connection outlived both
        // outages.
        await(10000, () -> bEvents.devices.isEmpty());
    }

    /**
     * Counts log lines, so it relies on ClawsService logging each connect error under this tag
     * with this prefix.
     */
    private static long connectErrors() {
        return ShadowLog.getLogsForTag("ClawsService").stream()
                .filter(log -> log.msg.startsWith("Claws connect error")).count();
    }

    @Test
    public void transferAndAnswersWithoutConnectionAreDropped() {
        ClawsServiceBinder idle = newBinder(new RecordingListener());
        Device target = new Device("/#nobody", "Nobody");
        // The callback throws if it is ever invoked, so any acknowledgement fails the test.
        idle.transfer("1", 0L, target, (assetId, state) -> {
            throw new AssertionError("no acknowledgement without a connection");
        });
        idle.emitTransferAccepted(1, target);
        idle.emitTransferCanceled(1, target);
        // Never bound, so it has no binder; answering through it must do nothing rather than
        // throw.
        ClawsServiceConnection unbound = new ClawsServiceConnection(null);
        unbound.emitTransferAccepted(1, target);
        unbound.emitTransferCanceled(1, target);
        assertTrue(idle.getConnectedDevices().isEmpty());
    }

    @Test
    public void listenerIsToldOnceWhenConnectionIsGivenUp() throws Exception {
        RecordingListener events = new RecordingListener();
        newBinder(events).connect("http://127.0.0.2/claws/", USER, "Lonely");
        await(90000, () -> !events.errors.isEmpty());
        // The extra wait and idle give a late second report time to arrive before the errors are
        // counted.
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Claws connection failed, aborting"), events.errors);
    }
}
