/*
 * Checks OperationManager's per-device queue through a fake controller that logs each call the
 * manager makes to it. Every operation is a DiscoveryOperation on a Robolectric remote device, and
 * its owner field is set to the fake, so the log order shows how the manager sequences work. On an
 * idle device, request performs the operation at once. On a busy device, the operation waits until
 * the running one completes, is refused or times out. Timeouts are timed on the main looper.
 */
package com.welnemex.therma.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperationManagerTest {
    /** Records what the manager asks of it; perform answers from a script. */
    static class RecordingController extends BlueGeckoController {
        final List<String> calls = new ArrayList<>();
        /**
         * The value perform returns; false makes the manager report a refusal, as the second test
         * shows.
         */
        boolean accept = true;

        RecordingController() {
            super(new SpectroGattCallback(null));
        }

        @Override
        synchronized boolean perform(Operation request) {
            calls.add("perform " + request.getBluetoothDevice().getAddress());
            return accept;
        }

        @Override
        synchronized void operationTimedOut(Operation operation) {
            calls.add("timedOut");
        }

        @Override
        synchronized void operationRefused(Operation operation) {
            calls.add("refused");
        }
    }

    private static Operation op(RecordingController owner, String address) {
        Operation operation = new DiscoveryOperation(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        operation.owner = owner;
        return operation;
    }

    @Test
    public void oneOperationAtATimePerDevice() {
        RecordingController controller = new RecordingController();
        Operation first = op(controller, "00:11:22:33:44:01");
        OperationManager.request(first);
        // This has the same address as first while first is still running, so it waits; the 02
        // request is for another device and is performed straight away.
        OperationManager.request(op(controller, "00:11:22:33:44:01"));
        OperationManager.request(op(controller, "00:11:22:33:44:02"));
        assertEquals(List.of("perform 00:11:22:33:44:01", "perform 00:11:22:33:44:02"), controller.calls);
        // Completing first frees device 01, so the waiting operation is performed at once and
        // becomes the third log entry.
        OperationManager.operationComplete(first);
        assertEquals(3, controller.calls.size());
    }

    @Test
    public void refusalAndTimeoutReachTheControllerAndFreeTheQueue() {
        RecordingController controller = new RecordingController();
        controller.accept = false;
        OperationManager.request(op(controller, "00:11:22:33:44:03"));
        controller.accept = true;
        OperationManager.request(op(controller, "00:11:22:33:44:03"));
        // The refusal freed device 03, so the previous request was performed and this one waits
        // behind it.
        OperationManager.request(op(controller, "00:11:22:33:44:03"));
        assertEquals(List.of("perform 00:11:22:33:44:03", "refused", "perform 00:11:22:33:44:03"), controller.calls);
        // Robolectric's main looper is paused, so advancing it by the timeout runs the timeout
        // task: the running operation is reported timed out and the waiting one is then performed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OperationManager.OPERATION_TIMEOUT_MILLIS));
        assertEquals(List.of("perform 00:11:22:33:44:03", "refused", "perform 00:11:22:33:44:03", "timedOut",
                "perform 00:11:22:33:44:03"), controller.calls);
    }
}
