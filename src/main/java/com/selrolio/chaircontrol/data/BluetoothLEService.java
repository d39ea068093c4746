/*
 * Holds one BluetoothGatt for the chair and turns its callbacks into app-wide broadcasts that
 * screens register for. A client binds, calls initialize, then connect. The connection callback
 * sets mConnected, sends ACTION_GATT_CONNECTED and starts service discovery, and a successful
 * discovery sends ACTION_GATT_SERVICES_DISCOVERED. After that, getSupportedGattServices,
 * readCharacteristic, setCharacteristicNotification and writeCharacteristic all act on the same
 * mBluetoothGatt; the last three do nothing while it is null. Unbinding closes the connection.
 */
package com.selrolio.chaircontrol.data;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

/**
 * Bound service that keeps the GATT connection to one chair. Connection changes, discovered
 * services and characteristic values (read or notified) go out as broadcasts.
 */
public class BluetoothLEService extends Service {
    private final static String TAG = BluetoothLEService.class.getSimpleName();

    /**
     * Receivers must register for these exact action strings. EXTRA_UUID carries the
     * characteristic UUID as text, and EXTRA_DATA carries the value in the format that
     * broadcastUpdate builds.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_UUID = "com.example.bluetooth.le.EXTRA_UUID";

    /**
     * Returned from every onBind, so all bound clients share this one service instance.
     */
    private final IBinder mBinder = new LocalBinder();
    @Nullable private BluetoothAdapter mBluetoothAdapter;
    @Nullable private BluetoothGatt mBluetoothGatt;
    /**
     * Remembered so that connecting again to the same address reuses mBluetoothGatt instead of
     * opening a new one.
     */
    @Nullable private String mBluetoothDeviceAddress;
    /**
     * Written from the GATT callback and read by connect to skip a reconnect request.
     */
    private boolean mConnected;

    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked; only the new state decides which broadcast is
            // sent.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts only once connected, so ACTION_GATT_SERVICES_DISCOVERED can
                // only follow ACTION_GATT_CONNECTED.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so listeners never hear that services are
            // ready.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified values arrive here once setCharacteristicNotification has enabled them, and
            // they are broadcast without any status check.
            broadcastUpdate(characteristic);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * The data is the value as text, a line break, then each byte as two hex digits and a space.
     * A characteristic with no value sends nothing.
     */
    private void broadcastUpdate(@NonNull BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if (data == null || data.length == 0) {
            return;
        }
        // Three characters per byte exactly. Example: value bytes 0x34 0x30 give the text "40", so
        // EXTRA_DATA is "40\n34 30 ". A Byte formatted with %02X prints unsigned, so 0xFF gives
        // "FF" rather than a sign-extended number.
        final StringBuilder hex = new StringBuilder(data.length * 3);
        for (byte b : data) {
            hex.append(String.format("%02X ", b));
        }
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        // new String decodes with the platform default charset; bytes that are not text still read
        // correctly in the hex half.
        intent.putExtra(EXTRA_DATA, new String(data) + "\n" + hex);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Because the GATT is released here, a later bind must call connect again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService may return null, so a missing manager and a missing adapter both give
        // false.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Connects over GATT to the chair at the address; services are discovered once connected. A
     * chair already connected is left as it is.
     */
    public boolean connect(@Nullable String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "No adapter or no address to connect to");
            return false;
        }
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // If the chair is already connected this returns true without a new request; otherwise
            // it asks the existing GATT to reconnect and returns that call's answer.
            return mConnected || mBluetoothGatt.connect();
        }
        // autoConnect false asks for a direct connection. The outcome arrives later through
        // mGattCallback, so true only means the request was made.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps mBluetoothGatt, so a later connect to the same address can reuse it; close is
            // what releases it.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Nulling the field makes every later call skip the GATT until connect creates a new
            // one.
            mBluetoothGatt = null;
        }
    }

    @Nullable
    public List<BluetoothGattService> getSupportedGattServices() {
        // The list holds the chair's services only after ACTION_GATT_SERVICES_DISCOVERED has been
        // sent.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void readCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            // The value comes back later through onCharacteristicRead, as an ACTION_DATA_AVAILABLE
            // broadcast.
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(@NonNull BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    /**
     * Writes the value with the chair's acknowledgement when withResponse is set, and without it
     * otherwise.
     */
    public void writeCharacteristic(@NonNull BluetoothGattCharacteristic characteristic, byte[] value, boolean withResponse) {
        if (mBluetoothGatt != null) {
            // The value and write type are set on the characteristic object itself, so they stay
            // on it after this call.
            characteristic.setValue(value);
            characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }
}
