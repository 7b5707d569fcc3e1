/*
 * Drives one BLE GATT connection, serializing connect, discovery, read, write, MTU, notification,
 * signal-strength and priority requests through OperationManager and serving as the platform
 * callback for the GATT it opens. queue stamps each request with this owner and the current
 * attempt generation, and perform refuses it once that generation is stale. The matching platform
 * callback forwards results to the delegate on the main thread before finishOperation releases the
 * queue. teardown retires a connection and bumps the generation, so stale queued work and posted
 * deliveries are dropped.
 */
package com.welnemex.therma.controllers;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.InternalConnectionStateChangedEvent;
import com.welnemex.therma.util.BleConnectionCompat;
import com.welnemex.therma.util.BlueRadUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class BlueGeckoController extends BluetoothGattCallback {
    /**
     * Delegate that supplies the device type and service UUID; its result methods are invoked only
     * through dispatch on the main thread.
     */
    private final com.welnemex.therma.controllers.callbacks.BluetoothGattCallback mCallback;
    /**
     * Current GATT, or null between connections; every platform callback compares its gatt
     * argument with this to ignore events from a retired connection.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handler tokens group delayed tasks so they can be cancelled together; this one marks
     * per-connection timers (the connect timeout and the priority-change completion) and is
     * cleared by teardown and on a successful connect.
     */
    private final Object mAttemptToken = new Object();
    /**
     * Marks the 250 ms retry task, cancelled by connect, disconnect, shutdown and the handshake
     * deadline.
     */
    private final Object mRetryToken = new Object();
    /**
     * Marks the 30 second handshake deadline, cancelled by a successful confirmation write, a
     * terminal teardown, a refused connection, a terminal retry decision, disconnect, shutdown and
     * the next connect.
     */
    private final Object mHandshakeToken = new Object();
    /**
     * Characteristic UUIDs whose notifications must be enabled before setup is ready; filled by
     * configureNotifications and drained by successful descriptor writes.
     */
    private final Set<UUID> requiredNotifications = new HashSet<>();
    private final Integer mDeviceType;
    /**
     * Status reported when the handshake deadline or a GATT operation timeout retires the
     * connection.
     */
    private static final int GATT_TIMEOUT = 8;
    private static final long HANDSHAKE_TIMEOUT_MILLIS = 30000L;
    private static final long CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private Operation mActiveOperation;
    private boolean isConnected;
    private boolean mtuRequired;
    private boolean mtuProven;
    private boolean mUserDisconnect;
    private int connectionRetries = 0;
    /**
     * User-level attempt counter, bumped by connect and disconnect; the handshake deadline and the
     * retry task capture it and give up if a newer attempt or a disconnect has happened since.
     */
    private long logicalAttempt;
    /**
     * Finer generation bumped by connect, disconnect, shutdown, teardown, the no-GATT deadline
     * path and each physical connection in perform. queue stamps it on requests and dispatch
     * captures it, so anything stamped before a bump is refused or dropped. Example: a read queued
     * at generation 5 is refused by perform after teardown raises it to 6.
     */
    private long mAttemptGeneration;
    /**
     * Set when a confirmation write is queued or performed; once set, a connection failure no
     * longer gets a retry.
     */
    private boolean confirmationSubmitted;
    /**
     * Set only when the confirmation write succeeds; it turns the handshake deadline into a no-op.
     */
    private boolean confirmationComplete;
    /**
     * elapsedRealtime at connect, used for the 30 s retry window and the setup-ready log.
     */
    private long handshakeStarted;
    private boolean setupConfigured;
    private boolean setupReady;
    /**
     * Status posted when perform refuses a ConnectionOperation: reset to -13 per physical attempt,
     * -11 after a SecurityException and -12 when the Bluetooth-disabled IllegalStateException is
     * thrown.
     */
    private int connectionRefusalStatus = -13;
    /**
     * Reads started by get, keyed by characteristic UUID so concurrent callers for the same UUID
     * share one operation; teardown completes all of them with null.
     */
    private final Map<UUID, ReadOperation> mPendingReads = new HashMap<>();
    private boolean mDisposed;
    AdvertisingPacket advertisingData;
    /**
     * Last known signal strength: -100 until the constructor or a successful RSSI read supplies
     * one.
     */
    private int rssiStrength;

    public AdvertisingPacket getAdvertisingData() {
        return advertisingData;
    }

    /**
     * Device type codes compared with the callback's device type; has checks THERMA_3_LITE.
     */
    public interface Devices {
        int THERMA_2 = 1;
        int COLOR_MUSE = 0;
        int COLOR_MUSE_2 = 7;
        int COLOR_MUSE_PRO = 3;
        int SPECTRO = 2;
        int THERMA_3 = 16;
        int THERMA_3_LITE = 17;
        int RADIUS_2 = 18;
        int GEN_3 = 19;
        int S45 = 20;
        int COLOR_MUSE_1_V6 = 21;
    }

    /**
     * Reads the device type from the callback once, at construction; getDeviceType instead asks
     * the callback on every call.
     */
    BlueGeckoController(com.welnemex.therma.controllers.callbacks.BluetoothGattCallback callback) {
        this.mDeviceType = callback.getDeviceType();
        this.rssiStrength = -100;
        this.mCallback = callback;
    }

    BlueGeckoController(com.welnemex.therma.controllers.callbacks.BluetoothGattCallback callback, AdvertisingPacket advertisingPacket, int rssiStrength) {
        this(callback);
        this.rssiStrength = rssiStrength;
        this.advertisingData = advertisingPacket;
    }

    /**
     * Ignored after shutdown or while connected. Otherwise it tears down any leftover GATT, resets
     * retry and confirmation state, arms the handshake deadline tied to this attempt number and
     * queues a ConnectionOperation. The generation is bumped before the teardown so requests
     * stamped by an earlier attempt are refused.
     */
    public synchronized void connect(Context appContext, BluetoothDevice device) {
        if (mDisposed || isConnected) {
            return;
        }
        mAttemptGeneration++;
        mMainHandler.removeCallbacksAndMessages(mRetryToken);
        if (mBluetoothGatt != null) {
            teardown(mBluetoothGatt, 0);
        }
        connectionRetries = 0;
        mUserDisconnect = false;
        confirmationSubmitted = false;
        confirmationComplete = false;
        final long attempt = ++logicalAttempt;
        handshakeStarted = SystemClock.elapsedRealtime();
        mMainHandler.removeCallbacksAndMessages(mHandshakeToken);
        // Fires 30 s after connect unless the confirmation write has succeeded. With a live GATT
        // it retires it with GATT_TIMEOUT and state -1; without one (the attempt is queued or
        // waiting to retry) it blocks further retries, cancels queued work and posts the same
        // terminal event itself.
        HandlerCompat.postDelayed(mMainHandler, () -> {
            synchronized (BlueGeckoController.this) {
                if (logicalAttempt != attempt || confirmationComplete || mUserDisconnect || mDisposed) {
                    return;
                }
                Log.w("com.welnemex.therma", "Bluetooth handshake deadline attempt=" + attempt);
                // Cancelled first so a pending 250 ms retry cannot reconnect after the deadline.
                mMainHandler.removeCallbacksAndMessages(mRetryToken);
                if (mBluetoothGatt != null) {
                    teardown(mBluetoothGatt, GATT_TIMEOUT, -1);
                } else {
                    mAttemptGeneration++;
                    mUserDisconnect = true;
                    OperationManager.cancelPending(device.getAddress());
                    finishOperation(mActiveOperation);
                    dispatchTerminal(new ConnectionStateChangedEvent(device, -1,
                            GATT_TIMEOUT, this));
                }
            }
        }, mHandshakeToken, HANDSHAKE_TIMEOUT_MILLIS);
        requestConnection(appContext, device);
    }

    private void requestConnection(Context appContext, BluetoothDevice device) {
        queue(new ConnectionOperation(device, appContext));
    }

    /**
     * Stamps the owner and current generation before handing the request to OperationManager;
     * perform later rejects it if either no longer matches.
     */
    private void queue(Operation operation) {
        operation.owner = this;
        operation.connectionGeneration = mAttemptGeneration;
        OperationManager.request(operation);
    }

    /**
     * Dropped silently when there is no GATT, as in requestMTU and requestRSSI.
     */
    public synchronized void requestConnectionPriority(int priority) {
        if (mBluetoothGatt == null) {
            return;
        }
        queue(new ConnectionPriorityChangeOperation(mBluetoothGatt.getDevice(), priority));
    }

    public synchronized void requestMTU(int size) {
        if (mBluetoothGatt == null) {
            return;
        }
        queue(new MtuOperation(mBluetoothGatt.getDevice(), size));
    }

    public synchronized void requestRSSI() {
        if (mBluetoothGatt == null) {
            return;
        }
        queue(new ReadSignalStrengthOperation(mBluetoothGatt.getDevice()));
    }

    /**
     * Bumps both counters so the handshake deadline, retry task and queued requests of the current
     * attempt all become stale, then cancels queued work. The GATT is torn down, posting
     * STATE_DISCONNECTED with status 0, only when the device matches the current GATT's device.
     */
    synchronized void disconnect(BluetoothDevice device) {
        mAttemptGeneration++;
        logicalAttempt++;
        mMainHandler.removeCallbacksAndMessages(mHandshakeToken);
        mMainHandler.removeCallbacksAndMessages(mRetryToken);
        OperationManager.cancelPending(device.getAddress());
        mUserDisconnect = true;
        // Prevent a late platform teardown from being treated as a transient failure.
        connectionRetries = 4;
        BluetoothGatt active = mBluetoothGatt;
        if (active != null && device.equals(active.getDevice())) {
            teardown(active, 0);
        }
    }

    /**
     * Acts only on the operation that is still active. With a GATT the whole connection is retired
     * with GATT_TIMEOUT and STATE_DISCONNECTED, which also completes the operation; without one
     * the operation is just finished.
     */
    synchronized void operationTimedOut(Operation operation) {
        if (operation == null || mActiveOperation != operation) {
            return;
        }
        if (mBluetoothGatt != null) {
            Log.w("com.welnemex.therma", "GATT operation timed out; retiring connection: " + operation);
            teardown(mBluetoothGatt, GATT_TIMEOUT);
        } else {
            finishOperation(operation);
        }
    }

    /**
     * Only the active operation counts: perform sets mActiveOperation before submitting to the
     * platform, so requests it rejected earlier for a stale generation or another owner are
     * ignored here.
     */
    synchronized void operationRefused(Operation operation) {
        if (mActiveOperation != operation) return;
        Log.w("com.welnemex.therma", "GATT submission refused attempt=" + logicalAttempt + " operation=" + operation);
        // A refused connection has no GATT to tear down, so the attempt ends at once with state -1
        // and connectionRefusalStatus, e.g. -12 when createGatt found Bluetooth disabled.
        if (operation instanceof ConnectionOperation) {
            finishOperation(operation);
            mMainHandler.removeCallbacksAndMessages(mHandshakeToken);
            dispatchTerminal(new ConnectionStateChangedEvent(operation.getBluetoothDevice(), -1,
                    connectionRefusalStatus, this));
            return;
        }
        // Refusals that leave setup impossible retire the connection with GATT_FAILURE and state
        // -1: discovery, a required MTU, a required notification, the confirmation write and the
        // reads in isBatteryPrerequisite. Any other refused request is just finished so the queue
        // moves on.
        boolean setupCritical = operation instanceof DiscoveryOperation
                || (operation instanceof MtuOperation && mtuRequired)
                || (operation instanceof EnablesNotificationsOperation
                && requiredNotifications.contains(((EnablesNotificationsOperation) operation).getCharacteristicUUID()))
                || (operation instanceof WriteOperation
                && isConfirmation(((WriteOperation) operation).getCharacteristicUUID()))
                || (operation instanceof ReadOperation
                && isBatteryPrerequisite(((ReadOperation) operation).getCharacteristicUUID()));
        if (mBluetoothGatt != null && setupCritical) {
            teardown(mBluetoothGatt, BluetoothGatt.GATT_FAILURE, -1);
        } else {
            finishOperation(operation);
        }
    }

    /**
     * Maps the service's adapter state to the codes used elsewhere: GATT_SUCCESS when enabled, -12
     * when disabled, -11 on SecurityException and GATT_FAILURE on any other runtime exception.
     */
    private static int bluetoothAvailability(BluetoothLeService service) {
        try {
            return service.isBluetoothEnabled() ? BluetoothGatt.GATT_SUCCESS
                    : -12;
        } catch (SecurityException exception) {
            return -11;
        } catch (RuntimeException exception) {
            return BluetoothGatt.GATT_FAILURE;
        }
    }

    /**
     * UUID.toString yields lowercase hex, so the literal compared against must be lowercase as
     * well.
     */
    private static boolean isConfirmation(UUID uuid) {
        return uuid.toString().equals("3a796671-b41b-4b54-a929-00f880c8833b");
    }

    /**
     * Reads of these characteristics are setup prerequisites: a refused or failed read retires the
     * connection.
     */
    private static boolean isBatteryPrerequisite(UUID uuid) {
        String value = uuid.toString();
        return value.equals("591eddc9-0ebe-4512-af25-b83ce44d24de")
                || value.equals("ba77c0ef-38d8-4a32-a66c-81009ced859d")
                || value.equals("4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
    }

    // Retires the current connection when setup finds the device unusable.
    public synchronized void failInitialization(BluetoothGatt gatt, String phase) {
        // Ignored for a GATT that is no longer current, so late setup code from a retired
        // connection cannot tear down a newer one.
        if (gatt != mBluetoothGatt) return;
        Log.w("com.welnemex.therma", "Initialization failed phase=" + phase + " attempt=" + logicalAttempt);
        teardown(gatt, BluetoothGatt.GATT_FAILURE, -1);
    }

    /**
     * Each listed characteristic must exist, support notify or indicate and carry the client
     * configuration descriptor, and the confirmation characteristic must exist; any miss retires
     * the connection and returns false. It only records UUIDs, and only onDescriptorWrite drains
     * them, so it must run before the matching registerForNotification writes complete or
     * readiness is never posted.
     */
    public synchronized boolean configureNotifications(BluetoothGatt gatt, String... uuids) {
        if (gatt != mBluetoothGatt) return false;
        // Cleared first so a second call replaces, rather than adds to, the required set.
        requiredNotifications.clear();
        BluetoothGattService service = gatt.getService(getServiceUUID());
        for (String uuid : uuids) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic == null || !BlueRadUtil.hasIndicateOrNotification(characteristic)
                    || characteristic.getDescriptor(BluetoothLeService.Descriptors.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR) == null) {
                failInitialization(gatt, "missing required notification " + uuid);
                return false;
            }
            requiredNotifications.add(characteristic.getUuid());
        }
        if (service.getCharacteristic(UUID.fromString("3a796671-b41b-4b54-a929-00f880c8833b")) == null) {
            failInitialization(gatt, "missing confirmation");
            return false;
        }
        setupConfigured = true;
        publishSetupReady(gatt);
        return true;
    }

    /**
     * Posts state 6 at most once per connection, after configureNotifications succeeded, every
     * required descriptor write succeeded and, when required, the MTU was proven. It is called
     * from configureNotifications and the MTU and descriptor callbacks because any may finish last.
     */
    private void publishSetupReady(BluetoothGatt gatt) {
        // Example: two required notifications and a required MTU; after one descriptor write the
        // set still holds one UUID, so this returns, and the event goes out on whichever of the
        // second write or the proven MTU arrives last.
        if (!setupConfigured || setupReady || !requiredNotifications.isEmpty()
                || (mtuRequired && !mtuProven)) return;
        setupReady = true;
        Log.d("com.welnemex.therma", "Bluetooth setup ready attempt=" + logicalAttempt
                + " elapsedMs=" + (SystemClock.elapsedRealtime() - handshakeStarted));
        // Posted through dispatch, so it is dropped if the connection is torn down before the main
        // thread runs it.
        dispatch(gatt, () -> EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(),
                6, BluetoothGatt.GATT_SUCCESS, this)));
    }

    /**
     * Permanent: mDisposed makes connect, perform and every pending dispatch refuse, and removing
     * all handler callbacks cancels timers, retries and deliveries already posted. The terminal
     * event from teardown is posted after that removal, so the final state still reaches EventBus.
     */
    synchronized void shutdown() {
        mDisposed = true;
        mAttemptGeneration++;
        mMainHandler.removeCallbacksAndMessages(null);
        if (mBluetoothGatt != null) {
            teardown(mBluetoothGatt, 0);
        } else {
            finishOperation(mActiveOperation);
        }
    }

    private void teardown(BluetoothGatt gatt, int reason) {
        teardown(gatt, reason, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void teardown(BluetoothGatt gatt, int reason, int newState) {
        teardown(gatt, reason, newState, true);
    }

    // When dispatchState is false a retry follows, so no terminal state is posted.
    private void teardown(BluetoothGatt gatt, int reason, int newState, boolean dispatchState) {
        // A second teardown for the same GATT returns here because mBluetoothGatt is already null.
        if (gatt != mBluetoothGatt) return;
        BluetoothDevice device = gatt.getDevice();
        Operation owned = mActiveOperation;
        mMainHandler.removeCallbacksAndMessages(mAttemptToken);
        OperationManager.cancelPending(device.getAddress());
        // State is cleared before disconnect and close, so any callback for this GATT, which waits
        // for the monitor, then fails its gatt != mBluetoothGatt check.
        mBluetoothGatt = null;
        mActiveOperation = null;
        isConnected = false;
        mAttemptGeneration++;
        try {
            gatt.disconnect();
        } catch (Exception exception) {
            Log.w("com.welnemex.therma", "GATT disconnect failed", exception);
        } finally {
            try {
                gatt.close();
            } catch (Exception exception) {
                Log.w("com.welnemex.therma", "GATT close failed", exception);
            } finally {
                // The finally chain releases the active operation's queue slot even if disconnect
                // or close throws.
                OperationManager.operationComplete(owned);
            }
        }
        // Wakes every get caller with null instead of leaving it to its timeout.
        for (ReadOperation pending : mPendingReads.values()) {
            pending.completeRead(null);
        }
        mPendingReads.clear();
        if (dispatchState) {
            mMainHandler.removeCallbacksAndMessages(mHandshakeToken);
            // Terminal events bypass the generation check of dispatch, so they are delivered even
            // though teardown just bumped it.
            dispatchTerminal(new ConnectionStateChangedEvent(device, newState, reason, this));
        }
    }

    /**
     * Releases an operation's queue slot and clears it as active if it still is. A read is also
     * completed with null and removed from mPendingReads only if the map still holds this same
     * operation, so a newer read for the UUID stays registered.
     */
    private void finishOperation(Operation operation) {
        if (operation == null) return;
        if (mActiveOperation == operation) mActiveOperation = null;
        if (operation instanceof ReadOperation) {
            ReadOperation read = (ReadOperation) operation;
            read.completeRead(null);
            mPendingReads.remove(read.getCharacteristicUUID(), read);
        }
        OperationManager.operationComplete(operation);
    }

    /**
     * The GATT must be current, the active operation of the expected type and, for reads, writes
     * and notification enables, on the same characteristic; otherwise null is returned and the
     * callback ignored. Example: a late read result for one UUID while a read of another UUID is
     * active yields null.
     */
    private Operation callbackOperation(BluetoothGatt gatt, Class<? extends Operation> type, UUID uuid) {
        Operation active = mActiveOperation;
        if (gatt != mBluetoothGatt || active == null || !type.isInstance(active)) return null;
        if (active instanceof ReadOperation
                && !((ReadOperation) active).getCharacteristicUUID().equals(uuid)) return null;
        if (active instanceof WriteOperation
                && !((WriteOperation) active).getCharacteristicUUID().equals(uuid)) return null;
        if (active instanceof EnablesNotificationsOperation
                && !((EnablesNotificationsOperation) active).getCharacteristicUUID().equals(uuid)) return null;
        return active;
    }

    /**
     * When the posted task runs, it delivers only if the controller is not disposed and the same
     * GATT and generation are still current. The check holds the monitor but the delivery runs
     * outside it, so delegate code does not block platform callbacks.
     */
    private void dispatch(BluetoothGatt gatt, Runnable delivery) {
        long generation = mAttemptGeneration;
        mMainHandler.post(() -> {
            synchronized (this) {
                if (mDisposed || gatt != mBluetoothGatt || generation != mAttemptGeneration) return;
            }
            try {
                delivery.run();
            } catch (Exception exception) {
                Log.e("com.welnemex.therma", "error delivering GATT callback", exception);
            }
        });
    }

    /**
     * Posts to EventBus on the main thread without any GATT or generation check.
     */
    private void dispatchTerminal(Object event) {
        mMainHandler.post(() -> EventBus.getDefault().post(event));
    }

    /**
     * Copies UUID, properties, permissions, write type and a cloned value, so the delegate running
     * later on the main thread sees the value from this callback. The copy is attached to a new
     * service with the same UUID and type, so getService on it is not null when the source had a
     * service.
     */
    private static BluetoothGattCharacteristic snapshot(BluetoothGattCharacteristic source) {
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(source.getUuid(),
                source.getProperties(), source.getPermissions());
        copy.setWriteType(source.getWriteType());
        byte[] value = source.getValue();
        if (value != null) copy.setValue(value.clone());
        BluetoothGattService service = source.getService();
        if (service != null) new BluetoothGattService(service.getUuid(), service.getType()).addCharacteristic(copy);
        return copy;
    }

    public int getRssiStrength() {
        return rssiStrength;
    }

    public void setRssiStrength(int rssiStrength) {
        this.rssiStrength = rssiStrength;
    }

    public synchronized boolean isConnected() {
        return isConnected;
    }

    public synchronized long getLogicalAttempt() {
        return logicalAttempt;
    }

    public int getDeviceType() {
        return this.mCallback.getDeviceType();
    }

    private UUID getServiceUUID() {
        return UUID.fromString(this.mCallback.getServiceUUID());
    }

    /**
     * True means only that the request was queued; the descriptor write's outcome arrives in
     * onDescriptorWrite.
     */
    public synchronized boolean registerForNotification(String characteristic) {
        if (mBluetoothGatt == null) {
            return false;
        }

        queue(new EnablesNotificationsOperation(mBluetoothGatt.getDevice(), characteristic));

        return true;
    }

    /**
     * With no GATT it answers true. Otherwise, after the device-type exception, it looks the
     * characteristic up in the delegate's service, throwing NullPointerException with "gatt
     * service is missing" when that service was not discovered.
     */
    public synchronized boolean has(String characteristic) {
        if (mBluetoothGatt == null) {
            return true;
        }

        if (mDeviceType == Devices.THERMA_3_LITE && characteristic.equals("dffa1ad2-4c57-4bb7-b015-c3a388d98cc7")) {
            // This characteristic is always treated as absent on this device type.
            return false;
        }

        UUID serviceUUID = getServiceUUID();
        UUID characteristicUUID = UUID.fromString(characteristic);

        BluetoothGattService gattService = Objects.requireNonNull(mBluetoothGatt.getService(serviceUUID), "gatt service is missing");

        return gattService.getCharacteristic(characteristicUUID) != null;

    }

    /**
     * The result reaches the delegate through onCharacteristicRead; the read is not registered in
     * mPendingReads, so get callers do not share it.
     */
    public synchronized void read(String characteristic){
        if (mBluetoothGatt == null) {
            Log.e("com.welnemex.therma", "[dropped read] no gatt. device_type: " + mDeviceType + " uuid: " + characteristic);
            return;
        }

        queue(new ReadOperation(mBluetoothGatt.getDevice(), characteristic));
    }

    /**
     * Queuing a confirmation write marks confirmationSubmitted at once, so any connection failure
     * from here on ends the attempt instead of retrying.
     */
    public synchronized void write(String characteristic, byte[] value, int format, int offset) {
        if (mBluetoothGatt == null) {
            Log.e("com.welnemex.therma", "[dropped write] no gatt. device_type: " + mDeviceType + " uuid: " + characteristic);
            return;
        }
        if (characteristic.equals("3a796671-b41b-4b54-a929-00f880c8833b")) {
            confirmationSubmitted = true;
        }

        queue(new WriteOperation(mBluetoothGatt.getDevice(), characteristic, value));
    }

    /**
     * Same as get with a 3000 ms wait.
     */
    @Deprecated
    public byte[] get(String uuid) {
        return get(uuid, 3000);
    }

    public byte[] requireGet(String uuid, int timeoutMillis) {
        return get(uuid, timeoutMillis);
    }

    /**
     * Blocking read. Returns null at once for a non-positive timeout or without a connected GATT.
     * Under the monitor it reuses a pending read for the UUID or registers and queues a new one,
     * then waits outside the monitor so onCharacteristicRead can take it and complete the read.
     */
    public byte[] get(String uuid, int timeoutMillis) {
        if (timeoutMillis <= 0) return null;
        ReadOperation operation;
        synchronized (this) {
            if (mBluetoothGatt == null || !isConnected || mDisposed) return null;
            UUID parsed = UUID.fromString(uuid);
            operation = mPendingReads.get(parsed);
            if (operation == null) {
                operation = new ReadOperation(mBluetoothGatt.getDevice(), uuid);
                mPendingReads.put(parsed, operation);
                queue(operation);
            }
        }
        return operation.awaitResult(timeoutMillis);
    }

    /**
     * Writes the single byte 0x01 to the confirmation characteristic; a successful write stops the
     * handshake deadline.
     */
    public void sendConnectionConfirm() {
        write("3a796671-b41b-4b54-a929-00f880c8833b", new byte[]{0x01}, 0, 1);
    }

    /**
     * Runs a request taken from the queue and reports whether it was submitted. Requests for a
     * disposed controller, another owner or a stale generation are refused before any state
     * changes.
     */
    synchronized boolean perform(final Operation request) {
        if (mDisposed || (request.owner != null && request.owner != this)
                || (request.connectionGeneration >= 0
                && request.connectionGeneration != mAttemptGeneration)) {
            return false;
        }

        // Started only when no GATT exists. It resets the per-connection setup flags, bumps the
        // generation for the new physical attempt, so requests queued earlier are refused, and
        // opens the GATT; exceptions from createGatt become a refusal whose status
        // operationRefused posts.
        if (request instanceof ConnectionOperation) {
            if (mBluetoothGatt != null) return false;
            mActiveOperation = request;
            mUserDisconnect = false;
            final long attemptGeneration = ++mAttemptGeneration;
            mtuProven = false;
            mtuRequired = false;
            setupReady = false;
            setupConfigured = false;
            requiredNotifications.clear();
            connectionRefusalStatus = -13;
            try {
                mBluetoothGatt = createGatt((ConnectionOperation) request);
            } catch (RuntimeException exception) {
                if (exception instanceof SecurityException) {
                    connectionRefusalStatus = -11;
                } else if (exception instanceof IllegalStateException
                        && "Bluetooth disabled".equals(exception.getMessage())) {
                    connectionRefusalStatus = -12;
                }
                Log.w("com.welnemex.therma", "Connection refused attempt=" + logicalAttempt
                        + " reason=" + exception.getClass().getSimpleName());
                return false;
            }
            if (mBluetoothGatt == null) return false;
            final BluetoothGatt pendingGatt = mBluetoothGatt;
            // Connect timeout: if 10 s pass with this GATT and generation still current and no
            // connection, the attempt is retired as a timed-out operation. Keyed to mAttemptToken,
            // so teardown and a successful connect cancel it.
            HandlerCompat.postDelayed(mMainHandler, () -> {
                synchronized (BlueGeckoController.this) {
                    if (attemptGeneration == mAttemptGeneration
                            && pendingGatt == mBluetoothGatt && !isConnected) {
                        operationTimedOut(request);
                    }
                }
            }, mAttemptToken, CONNECT_TIMEOUT_MILLIS);
            return true;
        }

        // Every other request needs a connected GATT and becomes active before submission so its
        // callback and operationRefused can match it.
        if (mBluetoothGatt == null || !isConnected) return false;
        mActiveOperation = request;
        if (request instanceof DiscoveryOperation) {
            return mBluetoothGatt.discoverServices();
        } else if (request instanceof ReadOperation) {
            return BlueRadUtil.read(mBluetoothGatt, getServiceUUID(),
                    ((ReadOperation) request).getCharacteristicUUID());
        } else if (request instanceof WriteOperation) {
            WriteOperation writeRequest = (WriteOperation) request;
            if (isConfirmation(writeRequest.getCharacteristicUUID())) confirmationSubmitted = true;
            return BlueRadUtil.writeData(mBluetoothGatt, getServiceUUID(),
                    writeRequest.getCharacteristicUUID(), writeRequest.getBytes());
        } else if (request instanceof MtuOperation) {
            return mBluetoothGatt.requestMtu(((MtuOperation) request).getRequestedSize());
        } else if (request instanceof EnablesNotificationsOperation) {
            return BlueRadUtil.setCharacteristicIndication(mBluetoothGatt, getServiceUUID(),
                    ((EnablesNotificationsOperation) request).getCharacteristicUUID());
        } else if (request instanceof ReadSignalStrengthOperation) {
            return mBluetoothGatt.readRemoteRssi();
        } else  if (request instanceof  ConnectionPriorityChangeOperation) {
            boolean success = mBluetoothGatt.requestConnectionPriority(((ConnectionPriorityChangeOperation) request).getConnectionPriority());
            // No callback in this class finishes this operation, so a 2 s timer does; it is keyed
            // to mAttemptToken, so teardown cancels it and completes the operation itself.
            if (success) {
                // The priority request is completed after a fixed delay.
                HandlerCompat.postDelayed(mMainHandler, () -> {
                    synchronized (BlueGeckoController.this) {
                        finishOperation(request);
                    }
                }, mAttemptToken, TimeUnit.SECONDS.toMillis(2));
            }
            return success;
        } else {
            return false;
        }
    }

    /**
     * Fails fast with SecurityException when BLUETOOTH_CONNECT is not granted on Android 12 or
     * later, and with the IllegalStateException whose message perform matches when the context is
     * the service and Bluetooth is off. Connects directly (autoConnect false) with this object as
     * callback.
     */
    BluetoothGatt createGatt(ConnectionOperation operation) {
        Context context = operation.getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkCallingOrSelfPermission(
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Bluetooth connect permission missing");
        }
        if (context instanceof BluetoothLeService
                && !((BluetoothLeService) context).isBluetoothEnabled()) {
            throw new IllegalStateException("Bluetooth disabled");
        }
        return new BleConnectionCompat(context)
                .connectGatt(operation.getBluetoothDevice(), false, this);
    }

    @Override
    public synchronized void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Operation active = callbackOperation(gatt, ReadSignalStrengthOperation.class, null);
        if (active == null) return;
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                rssiStrength = rssi;
                dispatch(gatt, () -> EventBus.getDefault().post(
                        new SignalStrengthReadEvent(gatt.getDevice(), rssi)
                ));
            }
        } finally {
            finishOperation(active);
        }
    }

    @Override
    public synchronized void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        if (gatt != mBluetoothGatt) return;
        Log.d("com.welnemex.therma", "Connection parameters updated, status: " + status);
    }

    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != mBluetoothGatt) return;

        dispatch(gatt,() -> EventBus.getDefault().post(
                new InternalConnectionStateChangedEvent(gatt.getDevice(), newState, status, this)
        ));

        if (status == 133) BlueRadUtil.refreshDeviceCache(gatt);

        // A connect counts only while the ConnectionOperation is active, so a repeated connected
        // report is ignored. It then cancels the connect timeout, releases the queue, posts the
        // public connected event and queues service discovery under the generation set by perform.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            Operation active = callbackOperation(gatt, ConnectionOperation.class, null);
            if (active == null) return;
            isConnected = true;
            mMainHandler.removeCallbacksAndMessages(mAttemptToken);
            finishOperation(active);
            dispatch(gatt, () -> EventBus.getDefault().post(
                    new ConnectionStateChangedEvent(gatt.getDevice(), newState, status, this)));
            if (gatt == mBluetoothGatt) queue(new DiscoveryOperation(gatt.getDevice()));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            retryHandshakeOrTerminate(gatt, status, BluetoothProfile.STATE_DISCONNECTED, "connection_failed");
        }
    }

    /**
     * A retry needs no user disconnect, no readiness or confirmation yet, a status other than 19,
     * a live enabled Bluetooth service and under 30 s since connect. connectionRetries allows one
     * per connect: the first failure raises it to 1 (1 < 2, retry), the second to 2 (terminal).
     */
    private void retryHandshakeOrTerminate(BluetoothGatt gatt, int status, int terminalState,
                                           String reason) {
        BluetoothLeService service = OperationManager.mService;
        int availability = service == null
                ? BluetoothGatt.GATT_FAILURE
                : bluetoothAvailability(service);
        boolean retryable = !mUserDisconnect && !setupReady && !confirmationSubmitted
                && ++connectionRetries < 2 && status != 19
                && !mDisposed
                && service != null
                && availability == BluetoothGatt.GATT_SUCCESS
                && SystemClock.elapsedRealtime() - handshakeStarted < HANDSHAKE_TIMEOUT_MILLIS;
        // When Bluetooth itself is unusable its code replaces the platform status, e.g. -12 for a
        // disabled adapter.
        int reportedStatus = availability == BluetoothGatt.GATT_SUCCESS
                ? status : availability;
        // The GATT is always closed; the terminal event is posted only when no retry follows.
        teardown(gatt, reportedStatus, terminalState, !retryable);
        if (!retryable) return;
        // Captured after teardown's bump, so any later connect, disconnect, teardown or shutdown
        // makes the retry task give up.
        final long generation = mAttemptGeneration;
        final long attempt = logicalAttempt;
        Log.d("com.welnemex.therma", "Bluetooth retry attempt=" + logicalAttempt
                + " client=" + (connectionRetries + 1) + " reason=" + reason + " status=" + status);
        // After 250 ms the task reconnects with the same service as context unless the attempt was
        // superseded meanwhile. If Bluetooth became unusable or the service instance changed, it
        // posts the terminal event itself with the availability code or GATT_FAILURE.
        HandlerCompat.postDelayed(mMainHandler, () -> {
            synchronized (BlueGeckoController.this) {
                if (mDisposed || generation != mAttemptGeneration || attempt != logicalAttempt
                        || mUserDisconnect || mBluetoothGatt != null || setupReady
                        || confirmationSubmitted) return;
                int retryAvailability = bluetoothAvailability(service);
                if (OperationManager.mService == service
                        && retryAvailability == BluetoothGatt.GATT_SUCCESS) {
                    requestConnection(service, gatt.getDevice());
                } else {
                    mMainHandler.removeCallbacksAndMessages(mHandshakeToken);
                    dispatchTerminal(new ConnectionStateChangedEvent(gatt.getDevice(),
                            terminalState, retryAvailability == BluetoothGatt.GATT_SUCCESS
                                    ? BluetoothGatt.GATT_FAILURE
                                    : retryAvailability, this));
                }
            }
        }, mRetryToken, 250L);
    }

    @Override
    public synchronized void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        if (gatt != mBluetoothGatt) return;
        Log.d("com.welnemex.therma", "onPhyRead status: " + status);
    }

    @Override
    public synchronized void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        if (gatt != mBluetoothGatt) return;
        Log.d("com.welnemex.therma", "onPhyUpdate status: " + status);
    }

    @Override
    public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Operation active = callbackOperation(gatt, DiscoveryOperation.class, null);
        if (active == null) return;
        BluetoothGattService discoveredService = status == BluetoothGatt.GATT_SUCCESS
                ? gatt.getService(getServiceUUID()) : null;
        if (discoveredService == null) {
            retryHandshakeOrTerminate(gatt, status, -1,
                    status == BluetoothGatt.GATT_SUCCESS
                            ? "missing_required_service" : "service_discovery_failed");
            return;
        }

        try {
            // This characteristic makes a proven MTU a readiness condition; the MTU request of 84
            // is queued while discovery still holds the queue slot.
            mtuRequired = discoveredService.getCharacteristic(
                    UUID.fromString("69183525-7ee4-4ae7-bbf1-8b27d238e881")
            ) != null;

            if (mtuRequired) requestMTU(84);

            dispatch(gatt, () -> mCallback.onServicesDiscovered(gatt, status));
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in callback onServicesDiscovered", e);
        } finally {
            finishOperation(active);
        }
    }

    @Override
    public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // When the MTU is required, a failed or under-68 result retires the connection with status
        // -10 and state -1. Example: 65 on a requiring device tears down; 65 without the
        // requirement only leaves mtuProven false.
        Operation active = callbackOperation(gatt, MtuOperation.class, null);
        if (active == null) return;
        if (mtuRequired && (status != BluetoothGatt.GATT_SUCCESS
                || mtu < 68)) {
            teardown(gatt, -10, -1);
            return;
        }
        mtuProven = status == BluetoothGatt.GATT_SUCCESS && mtu >= 68;
        Log.d("com.welnemex.therma", "MTU attempt=" + logicalAttempt + " negotiated=" + mtu
                + " status=" + status);
        // The MTU may be the last condition to arrive, so readiness is rechecked here.
        publishSetupReady(gatt);
        try {
            dispatch(gatt, () -> mCallback.onMtuChanged(gatt, mtu, status));
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onMtuChanged", e);
        } finally {
            finishOperation(active);
        }
    }

    @Override
    public synchronized void onCharacteristicRead(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
        // Any waiting get is completed with the value, or null on failure, before the connection's
        // fate is decided.
        Operation active = callbackOperation(gatt, ReadOperation.class,
                characteristic.getUuid());
        if (active == null) return;

        try {
            ((ReadOperation) active).completeRead(status == BluetoothGatt.GATT_SUCCESS
                    ? characteristic.getValue() : null);
            // A failed prerequisite read retires the connection with state -1 and a 133 as
            // STATE_DISCONNECTED; only successes reach the delegate, as a snapshot.
            if (status != BluetoothGatt.GATT_SUCCESS
                    && isBatteryPrerequisite(characteristic.getUuid())) {
                teardown(gatt, status, -1);
            } else if (status == 133) {
                teardown(gatt, status);
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic snapshot = snapshot(characteristic);
                dispatch(gatt, () -> mCallback.onCharacteristicRead(gatt, snapshot, status));
            }
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicRead", e);
        } finally {
            finishOperation(active);
        }
    }

    @Override
    public synchronized void onDescriptorWrite(BluetoothGatt gatt,
                                               BluetoothGattDescriptor descriptor,
                                               int status) {
        // Only client configuration descriptor writes are matched, against the enable operation
        // for the descriptor's characteristic.
        if (!BluetoothLeService.Descriptors.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR
                .equals(descriptor.getUuid())) return;
        Operation active = callbackOperation(gatt, EnablesNotificationsOperation.class,
                descriptor.getCharacteristic().getUuid());
        if (active == null) return;
        // A failed required notification retires the connection with its status and state -1; a
        // successful one leaves the set and may complete readiness. Optional ones reach the
        // delegate whatever their status.
        if (requiredNotifications.contains(descriptor.getCharacteristic().getUuid())) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                teardown(gatt, status, -1);
                return;
            }
            requiredNotifications.remove(descriptor.getCharacteristic().getUuid());
            publishSetupReady(gatt);
        }
        try {
            // The descriptor copy is attached to a characteristic snapshot so the delegate can
            // still reach its characteristic.
            BluetoothGattCharacteristic parentSnapshot =
                    snapshot(descriptor.getCharacteristic());
            BluetoothGattDescriptor descriptorSnapshot =
                    new BluetoothGattDescriptor(descriptor.getUuid(), descriptor.getPermissions());
            byte[] value = descriptor.getValue();
            if (value != null) descriptorSnapshot.setValue(value.clone());
            parentSnapshot.addDescriptor(descriptorSnapshot);
            dispatch(gatt, () -> mCallback.onDescriptorWrite(gatt, descriptorSnapshot, status));
        } finally {
            finishOperation(active);
        }
    }

    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt gatt,
                                                   BluetoothGattCharacteristic characteristic,
                                                   int status) {
        Operation active = callbackOperation(gatt, WriteOperation.class,
                characteristic.getUuid());
        if (active == null) return;
        // The confirmation write decides the handshake: failure retires the connection with state
        // -1, success stops the 30 s deadline.
        if (isConfirmation(characteristic.getUuid())) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                teardown(gatt, status, -1);
                return;
            }
            confirmationComplete = true;
            mMainHandler.removeCallbacksAndMessages(mHandshakeToken);
        }
        try {
            BluetoothGattCharacteristic snapshot = snapshot(characteristic);
            dispatch(gatt, () -> mCallback.onCharacteristicWrite(gatt, snapshot, status));

            // Refresh the cached GATT table after a write that was not permitted or status 133.
            if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED || status == 133) {
                BlueRadUtil.refreshDeviceCache(gatt);
            }

            // A 133 error retires the connection.
            if (status == 133) {
                teardown(gatt, status);
            }
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicWrite", e);
        } finally {
            finishOperation(active);
        }
    }

    @Override
    public synchronized void onCharacteristicChanged(BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic characteristic) {
        // Notifications are not tied to an operation, so only the GATT is checked before the
        // snapshot is forwarded.
        if (gatt != mBluetoothGatt) return;
        try {
            BluetoothGattCharacteristic snapshot = snapshot(characteristic);
            dispatch(gatt, () -> mCallback.onCharacteristicChanged(gatt, snapshot));
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicChanged", e);
        }
    }

    /**
     * Null between connections.
     */
    synchronized BluetoothDevice getDevice() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getDevice();
    }
}
