/*
 * The scan follows the screen's visibility. onResume starts it through mScanCallback, or asks for
 * Bluetooth to be turned on when no scanner is available. onPause or a tap on a row stops it. Each
 * result the callback accepts passes its address to the adapter, which drops repeats and refreshes
 * the ListView. On create, the screen asks for the Bluetooth scan and connect permissions on
 * Android 12 and later, and for fine location on earlier versions.
 */
package com.selrolio.chaircontrol.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolio.chaircontrol.BuildConfig;
import com.selrolio.chaircontrol.R;

import java.util.ArrayList;

/**
 * The start screen: scans over Bluetooth LE and lists the chairs found, those advertising
 * BuildConfig.DEVICE_NAME. Tapping one stores it in CurrentDevicePrefs, which ControlViewActivity
 * reads, and opens the controls.
 */
public class AvailableDevicesActivity extends BaseActivity {

    private final static String TAG = AvailableDevicesActivity.class.getSimpleName();
    /**
     * The controls screen reads this preferences file; the keys "deviceAddress" and "deviceName"
     * written on a tap must match what it reads.
     */
    private static final String CURRENT_DEVICE_PREFS = "CurrentDevicePrefs";
    private static final int REQUEST_ENABLE_BT = 1;

    /* ------- [ Adapters ] ------- */
    private AvailableDeviceListAdapter mAvailableDeviceListAdapter;
    /**
     * Non-null only while a scan runs. stopScan nulls it, so a second stop, such as a tap followed
     * by onPause, does nothing.
     */
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            final ScanRecord record = result.getScanRecord();
            // The scan record may be null. The advertised name must equal BuildConfig.DEVICE_NAME
            // exactly, and calling equals on the constant makes a null name simply fail the test.
            if (record != null && BuildConfig.DEVICE_NAME.equals(record.getDeviceName())) {
                // A chair advertises repeatedly, so the same address arrives many times; addDevice
                // keeps only the first.
                mAvailableDeviceListAdapter.addDevice(result.getDevice().getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_devices);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Created before any scan starts, because the callback adds to it as soon as results
        // arrive.
        mAvailableDeviceListAdapter = new AvailableDeviceListAdapter();
        ListView availableDeviceList = (ListView) findViewById(R.id.available_device_list);
        availableDeviceList.setAdapter(mAvailableDeviceListAdapter);
        // The empty view shows until the first chair is added.
        availableDeviceList.setEmptyView(findViewById(R.id.list_empty));
        availableDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stops scanning before leaving. onPause will call stopScan again, and the null
                // check there makes that second call harmless.
                stopScan();
                final String address = mAvailableDeviceListAdapter.getItem(i);
                // apply writes to disk in the background, but the new values are visible at once
                // to any reader of the same preferences file, so the next screen sees them.
                getSharedPreferences(CURRENT_DEVICE_PREFS, MODE_PRIVATE).edit()
                        .putString("deviceAddress", address)
                        .putString("deviceName", BuildConfig.DEVICE_NAME)
                        .apply();
                startActivity(new Intent(AvailableDevicesActivity.this, ControlViewActivity.class));
            }
        });

        // Android 12 and later scan and connect under the Bluetooth runtime permissions; earlier
        // versions deliver scan results only with fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, 0);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner is null while Bluetooth is off; the scan starts on the resume after it is
        // turned on.
        final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (mScanner != null) {
            // Results go to mScanCallback until stopScan passes the same callback object.
            mScanner.startScan(mScanCallback);
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the start in onResume, so no scan runs while another screen or the enable
        // prompt is in front.
        stopScan();
    }

    private void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_available_devices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_saved_devices:
                startActivity(new Intent(this, SavedDevicesActivity.class));
                break;
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            default:
                Log.i(TAG, "Skipping item id:" + item.getItemId());
                break;
        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds a row's two TextViews in the row's tag, so a recycled row skips findViewById.
     */
    private class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

    /**
     * One row per chair address, in the order found; a chair found again keeps its row. Every
     * chair listed advertises BuildConfig.DEVICE_NAME.
     */
    private class AvailableDeviceListAdapter extends BaseAdapter {

        /**
         * Row position is the index in this list; rows are only ever appended.
         */
        private final ArrayList<String> mAddresses = new ArrayList<>();

        private void addDevice(String address) {
            // Repeats are detected by exact string match on the address.
            if (!mAddresses.contains(address)) {
                mAddresses.add(address);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mAddresses.size();
        }

        @Override
        public String getItem(int i) {
            return mAddresses.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, which stays stable because rows are never removed or
            // reordered.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            // A new row is inflated only when the ListView has no recycled row to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(AvailableDevicesActivity.this)
                        .inflate(R.layout.listitem_available_device, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
                viewHolder.deviceAddress = (TextView) convertView.findViewById(R.id.device_address);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The name column is the same for every row, because only chairs advertising this name
            // are ever added.
            viewHolder.deviceName.setText(BuildConfig.DEVICE_NAME);
            viewHolder.deviceAddress.setText(mAddresses.get(i));
            return convertView;
        }
    }
}
