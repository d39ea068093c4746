/*
 * Stand-in for the chair, a Bluetooth LE device that can't be had here. It lives in Robolectric's
 * Bluetooth shadows: a scan started once it is made finds it at a made-up address advertising BuildConfig.DEVICE_NAME; it
 * offers the four services with every characteristic that ReclinerGattAttributes names, less any it
 * is made without, readable, writable and notifying; it reports the connection when the app connects over GATT, and drops it
 * on request. It keeps the first byte written to a characteristic as that characteristic's value,
 * reports it back as a one-byte notification, and answers a read with the value kept.
 */
package com.selrolio.chaircontrol.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.selrolio.chaircontrol.BuildConfig;
import com.selrolio.chaircontrol.data.ReclinerGattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ChairStandIn {
    public static final String ADDRESS = "C4:A1:00:00:00:01";

    /** Each service's name, then the names of its characteristics. */
    private static final String[][] SERVICES = {
            {"POWER_RECLINE_SERVICE", "POWER_RECLINE_CHAR", "HEAD_REST_CHAR", "LUMBAR_CHAR",
                    "RECLINE_HOME_CHAR", "RECLINE_MULTIPLE_MEMORY_CHAR", "RECLINE_SINGLE_MEMORY_CHAR"},
            {"CUP_HOLDER_SERVICE", "CUP_HOLDER_LIGHT_CHAR", "CUP_HOLDER_COOL_CHAR", "CUP_HOLDER_RGB_CHAR"},
            {"MASSAGE_SERVICE", "MASSAGE_INTENSITY_CHAR", "MASSAGE_MODE_CHAR"},
            {"HEAT_SERVICE", "HEAT_INTENSITY_CHAR"},
    };

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;

    /** Turns the host's Bluetooth on and puts the chair in range, advertising, without the characteristics missing. */
    public ChairStandIn(Context context, String... missing) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(BuildConfig.DEVICE_NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        final int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        final int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        for (String[] names : SERVICES) {
            final BluetoothGattService service = new BluetoothGattService(uuidOf(names[0]),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < names.length; i++) {
                if (!Arrays.asList(missing).contains(names[i])) {
                    service.addCharacteristic(new BluetoothGattCharacteristic(uuidOf(names[i]), properties, permissions));
                }
            }
            services.add(service);
        }
        advertise(device, BuildConfig.DEVICE_NAME);
    }

    /** Puts another device in range, advertising under another name. */
    public void advertiseOther(String address, String name) {
        advertise(adapter.getRemoteDevice(address), name);
    }

    /** A scan started from now on finds the device. */
    private void advertise(BluetoothDevice from, String name) {
        final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        final byte[] record = new byte[5 + nameBytes.length];
        // Flags (LE general discoverable, no BR/EDR), then the complete local name.
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(from, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos()));
    }

    /** The app's GATT connection to the chair, or null before the app connects. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /** The value the chair keeps for the characteristic, or null when nothing was written. */
    public byte[] value(String characteristicName) {
        return characteristic(characteristicName).getValue();
    }

    /** The chair changes the characteristic by itself (from its own remote) and notifies. */
    public void report(String characteristicName, int code) {
        final BluetoothGattCharacteristic characteristic = characteristic(characteristicName);
        characteristic.setValue(new byte[]{(byte) code});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** The chair drops the connection, as when it is switched off. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    private BluetoothGattCharacteristic characteristic(String name) {
        final UUID uuid = uuidOf(name);
        for (BluetoothGattService service : services) {
            if (service.getCharacteristic(uuid) != null) {
                return service.getCharacteristic(uuid);
            }
        }
        throw new IllegalArgumentException("The chair has no characteristic " + name);
    }

    private static UUID uuidOf(String name) {
        return UUID.fromString(ReclinerGattAttributes.lookupByName(name));
    }

    /**
     * The app called connectGatt: the chair offers its services, stands between the shadow and
     * the app's callback to see each write, and reports the connection as a device does, later.
     */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        shadowGatt.setGattCallback(new Chip(shadowGatt.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(ADDRESS));
    }

    /** The chair's side of the link: passes everything on to the app and acts on each write. */
    private static class Chip extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Chip(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            characteristic.setValue(new byte[]{characteristic.getValue()[0]});
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
