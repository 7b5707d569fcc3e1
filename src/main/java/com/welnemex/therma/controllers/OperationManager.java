/*
 * Keeps process-wide static state guarded by the class monitor: a FIFO deque per device address
 * and at most one active operation per address. request appends an operation and calls next. next
 * moves the queue head into the active slot, arms its timeout on the main looper and then calls
 * the owner's perform. operationComplete frees the slot and starts the next operation, whether it
 * is called by the controller, after a refusal or after a timeout. attach and cancelPending
 * discard work and release blocked readers by completing their reads with null.
 */
package com.welnemex.therma.controllers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs GATT operations one at a time per device. request() queues; the head of a device's queue is
 * handed to its controller's perform(). A refused submission goes to operationRefused and a
 * submission that gets no completion within OPERATION_TIMEOUT_MILLIS goes to operationTimedOut;
 * either way the slot is freed afterwards if the controller did not free it itself. No lock of
 * this class is held while calling into a controller, so controller locks and this one never nest
 * in opposite orders.
 */
public class OperationManager {
    static final long OPERATION_TIMEOUT_MILLIS = 10_000L;
    /**
     * Set by attach. It is volatile so other threads see the latest service without taking the
     * lock.
     */
    static volatile BluetoothLeService mService;
    private static final Map<String, Deque<Operation>> queues = new HashMap<>();
    private static final Map<String, Operation> active = new HashMap<>();
    private static Handler handler;

    /**
     * Created lazily and rebuilt if its looper is no longer the main one. Every timeout is posted
     * on this handler, so timedOut runs on the main thread.
     */
    private static synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * A new service starts from an empty manager: work left over from an earlier service (its
     * controllers belong to a finished SDK instance) is dropped and its waiting reads get null.
     */
    static void attach(BluetoothLeService service) {
        List<Operation> dropped = new ArrayList<>();
        synchronized (OperationManager.class) {
            mService = service;
            queues.values().forEach(dropped::addAll);
            dropped.addAll(active.values());
            queues.clear();
            active.clear();
            // Clears every pending timeout. The handler is private, so only this class's posts are
            // affected.
            handler().removeCallbacksAndMessages(null);
        }
        // Reads are completed after the lock is released, keeping the rule of never calling out
        // while holding it. Waiting threads then get null at once instead of sitting out their own
        // timeout.
        for (Operation operation : dropped) {
            if (operation instanceof ReadOperation) ((ReadOperation) operation).completeRead(null);
        }
    }

    private static String key(Operation operation) {
        return operation.getBluetoothDevice().getAddress();
    }

    static void request(Operation operation) {
        synchronized (OperationManager.class) {
            // The deque is created on first use for an address and removed only by cancelPending.
            queues.computeIfAbsent(key(operation), k -> new ArrayDeque<>()).add(operation);
        }
        // next runs outside the lock. If the device already has an active operation, next returns
        // at once and this operation waits its turn.
        next(key(operation));
    }

    /** Frees the slot held by operation (null is ignored) and starts the next queued one. */
    static void operationComplete(Operation operation) {
        if (operation == null) return;
        String key = key(operation);
        synchronized (OperationManager.class) {
            // A completion for an operation that is not active never starts the next one. If the
            // operation is still queued it is simply removed. A duplicate completion, for example
            // the controller finishing after a timeout has already freed the slot, is ignored.
            if (active.get(key) != operation) {
                Deque<Operation> queue = queues.get(key);
                if (queue != null) queue.remove(operation);
                return;
            }
            active.remove(key);
            // The operation itself is the timeout's token, so only its own pending timeout is
            // cancelled.
            handler().removeCallbacksAndMessages(operation);
        }
        next(key);
    }

    /** Drops every queued (not yet performed) operation of the device; waiting reads get null. */
    static void cancelPending(String deviceAddress) {
        // The active operation is left alone and still ends by completion or timeout. When it
        // does, next finds no queue and starts nothing until the next request.
        List<Operation> dropped;
        synchronized (OperationManager.class) {
            Deque<Operation> queue = queues.remove(deviceAddress);
            dropped = queue == null ? List.of() : new ArrayList<>(queue);
        }
        for (Operation operation : dropped) {
            if (operation instanceof ReadOperation) ((ReadOperation) operation).completeRead(null);
        }
    }

    private static void next(String key) {
        Operation operation;
        synchronized (OperationManager.class) {
            // The slot is claimed and the timeout armed under the lock before perform is called. A
            // completion that arrives while perform is still running therefore already finds the
            // operation active.
            if (active.containsKey(key)) return;
            Deque<Operation> queue = queues.get(key);
            operation = queue == null ? null : queue.poll();
            if (operation == null) return;
            active.put(key, operation);
            HandlerCompat.postDelayed(handler(), () -> timedOut(operation), operation, OPERATION_TIMEOUT_MILLIS);
        }
        BlueGeckoController controller = controllerFor(operation);
        boolean submitted = false;
        try {
            // A false return, an exception or a missing owner all count as a refusal.
            submitted = controller != null && controller.perform(operation);
        } catch (RuntimeException e) {
            Log.w("com.welnemex.therma", "GATT submission failed: " + operation, e);
        }
        if (!submitted) {
            // operationRefused is told first, then the slot is freed, which moves on to the next
            // queued operation.
            if (controller != null) controller.operationRefused(operation);
            operationComplete(operation);
        }
    }

    private static void timedOut(Operation operation) {
        synchronized (OperationManager.class) {
            // The timeout can fire just as the operation completes. If the operation is no longer
            // active, this call is stale and does nothing.
            if (active.get(key(operation)) != operation) return;
        }
        Log.w("com.welnemex.therma", "GATT operation timed out: " + operation);
        BlueGeckoController controller = controllerFor(operation);
        if (controller != null) controller.operationTimedOut(operation);
        // If operationTimedOut already completed the operation, this call finds the slot taken
        // over and does nothing.
        operationComplete(operation);
    }

    private static BlueGeckoController controllerFor(Operation operation) {
        // An operation that no controller stamped has a null owner here, and next treats it as
        // refused.
        return operation.owner;
    }
}
