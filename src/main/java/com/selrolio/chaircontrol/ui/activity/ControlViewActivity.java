/*
 * Runs the chair-control screen. It binds to BluetoothLEService and connects to the device address
 * saved in shared preferences. When discovery is broadcast, it builds one tab and one pager page
 * for each recognised GATT service, records the chair's known characteristics, and queries the
 * first page. Selecting a tab calls onCharacteristicQuery, which enables notifications, reads
 * current values and tells the page which features exist. onFragmentMessage turns a page tag and
 * value into a 4-byte buffer written to the matching characteristic. Incoming data broadcasts are
 * cleaned up and routed back to the page that owns the characteristic.
 */
package com.selrolio.chaircontrol.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.data.BluetoothLEService;
import com.selrolio.chaircontrol.data.ReclinerGattAttributes;
import com.selrolio.chaircontrol.libs.PreferenceSaver;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentDialogListener;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentInteractionListener;
import com.selrolio.chaircontrol.ui.fragment.CupHolderFragment;
import com.selrolio.chaircontrol.ui.fragment.HeatFragment;
import com.selrolio.chaircontrol.ui.fragment.MassageFragment;
import com.selrolio.chaircontrol.ui.fragment.NameReclinerFragment;
import com.selrolio.chaircontrol.ui.fragment.ReclineFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both listener interfaces so pages and the rename dialog can call back.
 * savedServicesList, mGattCharacteristics and mAdapter are shared by the broadcast handler, the
 * tab listener and both callbacks. They stay empty or null until service discovery has been
 * handled.
 */
public class ControlViewActivity extends BaseActivity implements OnFragmentInteractionListener, OnFragmentDialogListener {

    //Debugging Tags
    private static final String TAG = ControlViewActivity.class.getSimpleName();

    //Fragment tags
    private static final String TAG_RENAME = NameReclinerFragment.class.getSimpleName();

    /**
     * Preferences file holding the current device's address and name under the keys deviceAddress
     * and deviceName; onCreate and onResume read it.
     */
    private static final String CURRENT_DEVICE_PREFS = "CurrentDevicePrefs";

    //Bluetooth
    @Nullable
    private BluetoothLEService mBluetoothLEService;
    /**
     * Services reported by BluetoothLEService at discovery; getServiceList and parseGatt both walk
     * this same list.
     */
    private List<BluetoothGattService> mGattServices;
    @Nullable
    private String mDeviceAddress;

    /**
     * Saved chair names keyed by device address. onCreate loads it and onDialogMessage updates it;
     * an address missing here is what opens the rename dialog on start.
     */
    private Map<String, String> savedDeviceList;

    /**
     * Built at the end of onCreate, before onResume registers the receiver, so it exists by the
     * time a disconnect broadcast can be handled; its OK button finishes the activity.
     */
    private AlertDialog disconnectDialog;

    // Service and characteristic names as known to ReclinerGattAttributes
    private static final String SERVICE_RECLINE = "POWER_RECLINE_SERVICE";
    private static final String SERVICE_CUPHOLDER = "CUP_HOLDER_SERVICE";
    private static final String SERVICE_MASSAGE = "MASSAGE_SERVICE";
    private static final String SERVICE_HEAT = "HEAT_SERVICE";

    /**
     * Characteristic names. Each is resolved to a UUID string through
     * ReclinerGattAttributes.lookupByName before mGattCharacteristics is searched, and is also
     * matched against the name that lookup returns for incoming data.
     */
    private static final String SERVICE_RECLINE_LUMBAR = "LUMBAR_CHAR";
    private static final String SERVICE_RECLINE_HEADREST = "HEAD_REST_CHAR";
    private static final String SERVICE_RECLINE_RECLINE = "POWER_RECLINE_CHAR";
    private static final String SERVICE_RECLINE_HOME = "RECLINE_HOME_CHAR";
    private static final String SERVICE_RECLINE_SINGLE_MEMORY = "RECLINE_SINGLE_MEMORY_CHAR";
    private static final String SERVICE_RECLINE_MULTIPLE_MEMORY = "RECLINE_MULTIPLE_MEMORY_CHAR";

    private static final String SERVICE_CUPHOLDER_COOL = "CUP_HOLDER_COOL_CHAR";
    private static final String SERVICE_CUPHOLDER_LIGHT = "CUP_HOLDER_LIGHT_CHAR";
    private static final String SERVICE_CUPHOLDER_RGB = "CUP_HOLDER_RGB_CHAR";

    private static final String SERVICE_MASSAGE_MODE = "MASSAGE_MODE_CHAR";
    private static final String SERVICE_MASSAGE_INTENSITY = "MASSAGE_INTENSITY_CHAR";

    private static final String SERVICE_HEAT_INTENSITY = "HEAT_INTENSITY_CHAR";

    //Pager Adapters
    private PagerAdapter mAdapter;
    private ViewPager mPager;
    private TabLayout mTabLayout;
    /**
     * Names of recognised services in discovery order. Index i here is tab i and pager page i,
     * which is how a tab position is turned into a service and a service into its page.
     */
    private final ArrayList<String> savedServicesList = new ArrayList<>();

    // Each entry maps a characteristic UUID to its characteristic
    private final ArrayList<HashMap<String, BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

    // Code to manage Service lifecycle.
    @Nullable
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // The bound service is initialised first and then asked to connect to the address read
        // from preferences in onCreate.
        @Override
        public void onServiceConnected(ComponentName componentName, @NonNull IBinder service) {
            mBluetoothLEService = ((BluetoothLEService.LocalBinder) service).getService();
            // A failed initialize logs an error and asks the activity to finish.
            if (!mBluetoothLEService.initialize()) {
                Log.e(TAG, "Unable to initialize BLE Service");
                finish();
            }
            mBluetoothLEService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that onResume takes its enable-Bluetooth branch rather than calling
            // through a dropped service reference.
            mBluetoothLEService = null;
        }
    };

    /**
     * Tag of the page whose characteristics were last queried; the tab listener and parseGatt set
     * it just before calling onCharacteristicQuery.
     */
    private String currentFragment;
    /**
     * Tags matched in onFragmentMessage to choose the characteristic and the byte encoding. Each
     * is the fragment's simple class name plus a suffix, so ReclineFragment gives
     * ReclineFragmentRecline here.
     */
    private static final String TAG_RECLINE_RECLINE = ReclineFragment.class.getSimpleName()+"Recline";
    private static final String TAG_RECLINE_LUMBAR = ReclineFragment.class.getSimpleName()+"Lumbar";
    private static final String TAG_RECLINE_HEADREST = ReclineFragment.class.getSimpleName()+"HeadRest";
    private static final String TAG_RECLINE_HOME = ReclineFragment.class.getSimpleName()+"Home";
    private static final String TAG_RECLINE_MEMORY = ReclineFragment.class.getSimpleName()+"Memory";
    /**
     * Bare class names, with no suffix, identify a whole page in onCharacteristicQuery and the tab
     * listener.
     */
    private static final String TAG_RECLINE = ReclineFragment.class.getSimpleName();

    private static final String TAG_CUPHOLDER_COOL = CupHolderFragment.class.getSimpleName() + "Cool";
    private static final String TAG_CUPHOLDER_LIGHT = CupHolderFragment.class.getSimpleName() + "Light";
    private static final String TAG_CUPHOLDER_RGB = CupHolderFragment.class.getSimpleName() + "RGB";
    private static final String TAG_CUPHOLDER = CupHolderFragment.class.getSimpleName();

    private static final String TAG_MASSAGE_MODE = MassageFragment.class.getSimpleName() + "Mode";
    private static final String TAG_MASSAGE_INTENSITY = MassageFragment.class.getSimpleName() + "Intensity";
    private static final String TAG_MASSAGE = MassageFragment.class.getSimpleName();

    private static final String TAG_HEAT_INTENSITY = HeatFragment.class.getSimpleName() + "Intensity";
    private static final String TAG_HEAT = HeatFragment.class.getSimpleName();

    // Handles various events fired by the Service.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Registered only between onResume and onPause, so broadcasts sent while the activity is
        // paused are not handled here.
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            // A disconnect only shows the dialog; the activity ends when the dialog's OK button is
            // pressed.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                disconnectDialog.show();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery is handled in this order because getServiceList creates mAdapter and
                // fills savedServicesList, and the query at the end of parseGatt needs both.
                mGattServices = mBluetoothLEService.getSupportedGattServices();
                getServiceList(mGattServices);
                parseGatt();
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The payload and the characteristic UUID arrive as string extras;
                // sendMessageToFragment normalises the payload and picks the page.
                sendMessageToFragment(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"),
                        intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID"));
            }
        }
    };

    /**
     * Sets up the toolbar, tabs and pager size, loads the saved device, binds the service and
     * builds the disconnect dialog. No tabs or pages exist yet; they are added when discovery is
     * broadcast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_view);

        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mPager = (ViewPager) findViewById(R.id.pager);

        //Resize Pager based on Screen sizes
        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The pager height is derived from the full display height in pixels, the display density
        // and fixed offsets.
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final float density = getResources().getDisplayMetrics().density;
        final ViewGroup.LayoutParams layoutParams = mPager.getLayoutParams();

        final double scaledHeight = size.y * 0.96499;
        final double pixelOffset = -246.78;
        final float dpOffset = density * -138;
        // Worked example: a 1920-pixel-tall display at density 3 gives 1920 × 0.96499 = 1852.78,
        // plus −414 from the dp offset and −246.78, which is 1192.0 and truncates to a 1192-pixel
        // pager.
        layoutParams.height  = (int) (scaledHeight + dpOffset + pixelOffset);

        mPager.setLayoutParams(layoutParams);

        // The two listeners keep tabs and pages in step. Swiping selects the matching tab, and
        // selecting a tab moves the pager and queries that page's characteristics.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                Integer mPosition = tab.getPosition();
                mPager.setCurrentItem(mPosition);
                Log.d(TAG, "PagerPosition " + mPosition);
                // With a single service the query is skipped here, because parseGatt has already
                // queried the first page after discovery.
                if (savedServicesList.size() > 1) {
                    // A tab position indexes straight into the list because getServiceList adds a
                    // tab and a list entry together for the four service names handled below.
                    String service = savedServicesList.get(mPosition);
                    switch (service) {
                        case SERVICE_RECLINE:
                            currentFragment = TAG_RECLINE;
                            onCharacteristicQuery(currentFragment);
                            break;
                        case SERVICE_CUPHOLDER:
                            currentFragment = TAG_CUPHOLDER;
                            onCharacteristicQuery(currentFragment);
                            break;
                        case SERVICE_MASSAGE:
                            currentFragment = TAG_MASSAGE;
                            onCharacteristicQuery(currentFragment);
                            break;
                        case SERVICE_HEAT:
                            currentFragment = TAG_HEAT;
                            onCharacteristicQuery(currentFragment);
                            break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The saved names must be loaded before the address check and before the title text is set
        // below.
        savedDeviceList = PreferenceSaver.loadMap(this);

        // The address is null when no address is stored under that key; this same value is later
        // passed to connect and to the rename dialog.
        mDeviceAddress = getSharedPreferences(CURRENT_DEVICE_PREFS, MODE_PRIVATE).getString("deviceAddress", null);
        // An address with no saved name opens the rename dialog straight away.
        if (!savedDeviceList.containsKey(mDeviceAddress)) {
            launchNameReclinerDialog();
        }
        // Scale the device name text to the screen width
        final TextView mTextView = (TextView) findViewById(R.id.selected_device_name);
        mTextView.setText(savedDeviceList.get(mDeviceAddress));
        // The text size in dip grows with screen width in dp. A 1080-pixel-wide screen at density
        // 3 is 360 dp, and 360 / 40 + 8 = 17, so the size is 17 dip.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (((double) size.x / density) / 40 + 8));

        final Intent gattServiceIntent = new Intent(this, BluetoothLEService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; onDestroy releases this
        // binding.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_gatt_disconnected_message)
                .setTitle(R.string.dialog_gatt_disconnected_title)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        disconnectDialog = builder.create();
    }

    /**
     * Registers the receiver again on each resume, paired with onPause. It then either reconnects
     * through the bound service or, while no service is bound, starts the system request to enable
     * Bluetooth.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final int REQUEST_ENABLE_BT = 1;
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // mBluetoothLEService is null until onServiceConnected has run, so this check decides
        // between reconnecting and asking for Bluetooth.
        if (mBluetoothLEService != null) {
            final String mDeviceName = getSharedPreferences(CURRENT_DEVICE_PREFS, MODE_PRIVATE).getString("deviceName", null);
            Log.d(TAG, "Connecting to: " + mDeviceName);
            final boolean result = mBluetoothLEService.connect(mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        } else {
            // REQUEST_ENABLE_BT serves only as the request code for this activity result.
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate and drops the reference to the service.
        unbindService(mServiceConnection);
        mBluetoothLEService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_interaction, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Rename reopens the name dialog, disconnect closes the GATT link through the service and
        // then finishes, and help opens HelpActivity. The item is passed on to the superclass in
        // every case.
        switch (id) {
            case R.id.action_rename:
                launchNameReclinerDialog();
                break;
            case R.id.action_disconnect:
                mBluetoothLEService.disconnect();
                mBluetoothLEService.close();
                finish();
                break;
            case R.id.action_help_connected:
                final Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is done when a page detaches.
     */
    @Override
    public void onFragmentDetach(String FRAG_TAG) {

    }

    /**
     * For a page tag, finds each known characteristic of that service in mGattCharacteristics,
     * turns on its notifications and reads it. Pages other than heat also receive, through
     * onCharacteristicDiscovery, a SparseBooleanArray of which features the chair offers. Tags for
     * which no branch matches do nothing.
     */
    @Override
    public void onCharacteristicQuery(@NonNull String FRAG_TAG) {
        Fragment activeFragment;
        int pos;
        Log.i(FRAG_TAG, "Querying for characteristics");
        // Cup holder feature keys: 0 is cool, 1 is light, 2 is RGB.
        if (FRAG_TAG.equals(TAG_CUPHOLDER)) {
            // Each name resolves to the UUID string used as the key in mGattCharacteristics.
            final String coolKey = ReclinerGattAttributes.lookupByName(SERVICE_CUPHOLDER_COOL);
            final String lightKey = ReclinerGattAttributes.lookupByName(SERVICE_CUPHOLDER_LIGHT);
            final String rgbKey = ReclinerGattAttributes.lookupByName(SERVICE_CUPHOLDER_RGB);
            Log.i(TAG, FRAG_TAG);
            final SparseBooleanArray feature = new SparseBooleanArray();

            // Every key starts out false so the page gets an entry for each feature, whether
            // present or not; put turns a key true when its characteristic is found.
            feature.append(0, false);
            feature.append(1, false);
            feature.append(2, false);
            // parseGatt puts one characteristic in each map, so at most one branch of this chain
            // matches per map.
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(coolKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(coolKey);
                    mBluetoothLEService.setCharacteristicNotification(gattCharacteristic, true);
                    mBluetoothLEService.readCharacteristic(gattCharacteristic);
                    feature.put(0, true);
                } else if (listMap.containsKey(lightKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(lightKey);
                    mBluetoothLEService.setCharacteristicNotification(gattCharacteristic, true);
                    mBluetoothLEService.readCharacteristic(gattCharacteristic);
                    feature.put(1, true);
                } else if (listMap.containsKey(rgbKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(rgbKey);
                    mBluetoothLEService.setCharacteristicNotification(gattCharacteristic, true);
                    mBluetoothLEService.readCharacteristic(gattCharacteristic);
                    feature.put(2, true);
                }
            }


            // The page is found by the service's index in savedServicesList. mAdapter.getItem
            // returns the cached instance it gave the pager, so this reaches that same page.
            pos = savedServicesList.indexOf(SERVICE_CUPHOLDER);
            activeFragment = mAdapter.getItem(pos);
            ((CupHolderFragment) activeFragment).onCharacteristicDiscovery(feature);
        }
        else if(FRAG_TAG.equals(TAG_HEAT)) {
            // Heat has one characteristic. Notifications and a read are set up for it, but no
            // feature map is sent to the page.
            final String intensityKey = ReclinerGattAttributes.lookupByName(SERVICE_HEAT_INTENSITY);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(intensityKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(intensityKey);
                    mBluetoothLEService.setCharacteristicNotification(gattCharacteristic, true);
                    mBluetoothLEService.readCharacteristic(gattCharacteristic);
                }
            }
        }else if(FRAG_TAG.equals(TAG_RECLINE)) {
            // Recline feature keys: 0 recline, 1 lumbar, 2 head rest, 3 home, 4 single memory, 5
            // multiple memory.
            final String reclineKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_RECLINE);
            final String lumbarKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_LUMBAR);
            final String headRestKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_HEADREST);
            final String homeKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_HOME);
            final String singleMemoryKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_SINGLE_MEMORY);
            final String multipleMemoryKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_MULTIPLE_MEMORY);
            final SparseBooleanArray feature = new SparseBooleanArray();

            feature.append(0, false);
            feature.append(1, false);
            feature.append(2, false);
            feature.append(3, false);
            feature.append(4, false);
            feature.append(5, false);
            // In this branch and the massage branch, the read is issued before notifications are
            // enabled, the reverse of the cup holder and heat branches.
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(reclineKey)) {
                    BluetoothGattCharacteristic characteristic = listMap.get(reclineKey);
                    mBluetoothLEService.readCharacteristic(characteristic);
                    mBluetoothLEService.setCharacteristicNotification(characteristic, true);
                    feature.put(0, true);
                } else if (listMap.containsKey(lumbarKey)) {
                    BluetoothGattCharacteristic characteristic = listMap.get(lumbarKey);
                    mBluetoothLEService.readCharacteristic(characteristic);
                    mBluetoothLEService.setCharacteristicNotification(characteristic, true);
                    feature.put(1, true);
                } else if(listMap.containsKey(headRestKey)){
                    BluetoothGattCharacteristic characteristic = listMap.get(headRestKey);
                    mBluetoothLEService.readCharacteristic(characteristic);
                    mBluetoothLEService.setCharacteristicNotification(characteristic, true);
                    feature.put(2, true);
                } else if(listMap.containsKey(homeKey)){
                    BluetoothGattCharacteristic characteristic = listMap.get(homeKey);
                    mBluetoothLEService.readCharacteristic(characteristic);
                    mBluetoothLEService.setCharacteristicNotification(characteristic, true);
                    feature.put(3, true);
                } else if(listMap.containsKey(singleMemoryKey)){
                    BluetoothGattCharacteristic characteristic = listMap.get(singleMemoryKey);
                    mBluetoothLEService.readCharacteristic(characteristic);
                    mBluetoothLEService.setCharacteristicNotification(characteristic, true);
                    feature.put(4, true);
                } else if(listMap.containsKey(multipleMemoryKey)){
                    BluetoothGattCharacteristic characteristic = listMap.get(multipleMemoryKey);
                    mBluetoothLEService.readCharacteristic(characteristic);
                    mBluetoothLEService.setCharacteristicNotification(characteristic, true);
                    feature.put(5, true);
                }
            }

            pos = savedServicesList.indexOf(SERVICE_RECLINE);
            activeFragment = mAdapter.getItem(pos);
            ((ReclineFragment) activeFragment).onCharacteristicDiscovery(feature);
        } else if(FRAG_TAG.equals(TAG_MASSAGE)) {
            // Massage feature keys: 0 is mode, 1 is intensity.
            final String modeKey = ReclinerGattAttributes.lookupByName(SERVICE_MASSAGE_MODE);
            final String intensityKey = ReclinerGattAttributes.lookupByName(SERVICE_MASSAGE_INTENSITY);
            final SparseBooleanArray feature = new SparseBooleanArray();

            feature.append(0, false);
            feature.append(1, false);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(modeKey)) {
                    BluetoothGattCharacteristic characteristic = listMap.get(modeKey);
                    mBluetoothLEService.readCharacteristic(characteristic);
                    mBluetoothLEService.setCharacteristicNotification(characteristic, true);
                    feature.put(0, true);
                } else if (listMap.containsKey(intensityKey)) {
                    BluetoothGattCharacteristic characteristic = listMap.get(intensityKey);
                    mBluetoothLEService.readCharacteristic(characteristic);
                    mBluetoothLEService.setCharacteristicNotification(characteristic, true);
                    feature.put(1, true);
                }
            }

            pos = savedServicesList.indexOf(SERVICE_MASSAGE);
            activeFragment = mAdapter.getItem(pos);
            ((MassageFragment) activeFragment).onCharacteristicDiscovery(feature);
        }
    }

    /**
     * Encodes a page's request into byte 0 of a fresh 4-byte buffer and writes it to each matching
     * characteristic found in mGattCharacteristics. Bytes 1 to 3 are set only for RGB and
     * otherwise stay zero. data is read as a Boolean for the cooler and as an Integer for the
     * other tags. A value that matches no case and has no default writes nothing.
     */
    @Override
    public void onFragmentMessage(@Nullable String FRAG_TAG, @Nullable Object data) {
        // A missing tag or value ends the call before any lookup or write.
        if(FRAG_TAG == null || data == null) return;
        final byte[] outputBuffer = new byte[4];
        // true writes 0x5A and false writes 0x5F to the cooler characteristic. Like the light,
        // RGB, heat and massage writes, this passes false as the third writeCharacteristic
        // argument.
        if (FRAG_TAG.equals(TAG_CUPHOLDER_COOL)) {
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_CUPHOLDER_COOL);
            Log.i(TAG, FRAG_TAG);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(charaKey)) {
                    Log.i(FRAG_TAG, "Characteristic found uuid: " + charaKey);
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    if ((Boolean) data) {
                        outputBuffer[0] = 0x5A;
                        mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                    } else {
                        outputBuffer[0] = 0x5F;
                        mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                    }
                }
            }
        } else if (FRAG_TAG.equals(TAG_CUPHOLDER_LIGHT)) {
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_CUPHOLDER_LIGHT);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Light values 0 to 3 map to 0x55, 0x50, 0x5A and 0x5F; other values write
                    // nothing.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x55;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 1:
                            outputBuffer[0] = 0x50;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 2:
                            outputBuffer[0] = 0x5A;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 3:
                            outputBuffer[0] = 0x5F;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                    }
                }
            }
        } else if (FRAG_TAG.equals(TAG_CUPHOLDER_RGB)) {
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_CUPHOLDER_RGB);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Byte 0 is the constant 0x07, and bytes 1 to 3 take bits 16–23, 8–15 and 0–7
                    // of the int. For 0xFF8040 the buffer is 0x07, 0xFF, 0x80, 0x40; any bits
                    // above 23 are dropped by the masks.
                    outputBuffer[0] = 0x07;
                    outputBuffer[1] = (byte) (((Integer) data & 0xFF0000) >> 16);
                    outputBuffer[2] = (byte) (((Integer) data & 0xFF00) >> 8);
                    outputBuffer[3] = (byte) ((Integer) data & 0xFF);
                    mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                }
            }
        }else if (FRAG_TAG.equals(TAG_HEAT_INTENSITY)) {
            Log.d(TAG,"Heat intensity BLE");
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_HEAT_INTENSITY);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    Log.d(TAG,"Heat intensity chara found");
                    // Heat values 0 to 3 map to 0x49, 0x46, 0x43 and 0x40; other values write
                    // nothing.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x49;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 1:
                            outputBuffer[0] = 0x46;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 2:
                            outputBuffer[0] = 0x43;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 3:
                            outputBuffer[0] = 0x40;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                    }
                }
            }
        } else if (FRAG_TAG.equals(TAG_MASSAGE_INTENSITY)) {
            Log.d(TAG,"Massage intensity BLE");
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_MASSAGE_INTENSITY);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Massage intensity values 0 to 3 map to 0x3C, 0x3A, 0x38 and 0x36; other
                    // values write nothing.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x3C;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 1:
                            outputBuffer[0] = 0x3A;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 2:
                            outputBuffer[0] = 0x38;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 3:
                            outputBuffer[0] = 0x36;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                    }
                }
            }
        } else if (FRAG_TAG.equals(TAG_MASSAGE_MODE)) {
            Log.d(TAG,"Massage Mode BLE");
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_MASSAGE_MODE);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if (listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Massage mode values 0, 1 and 2 map to 0x34, 0x30 and 0x32; other values
                    // write nothing.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x34;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 1:
                            outputBuffer[0] = 0x30;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                        case 2:
                            outputBuffer[0] = 0x32;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, false);
                            break;
                    }
                }
            }
        } else if(FRAG_TAG.equals(TAG_RECLINE_HEADREST)) {
            Log.d(TAG,"Head Rest BLE");
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_HEADREST);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if(listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Head rest, lumbar and recline share one encoding: 0 writes 0x20, 1 writes
                    // 0x25 and any other value writes 0x2A. These recline writes pass true as the
                    // third writeCharacteristic argument.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x20;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        case 1:
                            outputBuffer[0] = 0x25;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        default:
                            outputBuffer[0] = 0x2A;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                    }
                }
            }
        } else if(FRAG_TAG.equals(TAG_RECLINE_LUMBAR)) {
            Log.d(TAG,"Lumbar BLE");
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_LUMBAR);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if(listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Same encoding as the head rest branch, sent to the lumbar characteristic.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x20;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        case 1:
                            outputBuffer[0] = 0x25;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        default:
                            outputBuffer[0] = 0x2A;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                    }
                }
            }
        } else if(FRAG_TAG.equals(TAG_RECLINE_RECLINE)) {
            Log.d(TAG,"Recline BLE");
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_RECLINE);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if(listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Same encoding again, sent to the recline characteristic.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x20;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        case 1:
                            outputBuffer[0] = 0x25;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        default:
                            outputBuffer[0] = 0x2A;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                    }
                }
            }
        } else if(FRAG_TAG.equals(TAG_RECLINE_HOME)) {
            Log.d(TAG,"Home BLE");
            final String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_HOME);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if(listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Home has two outcomes: 0 writes 0x20 and every other value writes 0x25.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x20;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        default:
                            outputBuffer[0] = 0x25;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                    }
                }
            }
        } else if(FRAG_TAG.equals(TAG_RECLINE_MEMORY)) {
            Log.d(TAG,"Memory BLE");
            // A memory request goes to both memory characteristics, the multiple-memory one first
            // and then the single-memory one, each only if the chair has it. charaKey is reused
            // for the second lookup.
            String charaKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_MULTIPLE_MEMORY);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if(listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Multiple memory: 0 writes 0x20, 1 writes 0x25, 2 writes 0x2A, 3 writes 0x2F,
                    // and any other value writes 0x30.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x20;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        case 1:
                            outputBuffer[0] = 0x25;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        case 2:
                            outputBuffer[0] = 0x2A;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        case 3:
                            outputBuffer[0] = 0x2F;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        default:
                            outputBuffer[0] = 0x30;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                    }
                }
            }

            charaKey = ReclinerGattAttributes.lookupByName(SERVICE_RECLINE_SINGLE_MEMORY);
            for (HashMap<String, BluetoothGattCharacteristic> listMap : mGattCharacteristics) {
                if(listMap.containsKey(charaKey)) {
                    BluetoothGattCharacteristic gattCharacteristic = listMap.get(charaKey);
                    // Single memory maps differently: 0 writes 0x20, 1 writes 0x25, and 2 or any
                    // other value writes 0x30. So data 2 sends 0x2A to the multiple-memory
                    // characteristic but 0x30 here.
                    switch ((Integer) data) {
                        case 0:
                            outputBuffer[0] = 0x20;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        case 1:
                            outputBuffer[0] = 0x25;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                        default:
                            outputBuffer[0] = 0x30;
                            mBluetoothLEService.writeCharacteristic(gattCharacteristic, outputBuffer, true);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onDialogMessage(@NonNull String FRAG_TAG, @NonNull Map.Entry<String, String> device, int index) {
        // Only the rename dialog is handled. The entry is saved through PreferenceSaver and shown
        // as the title, and the dialog is found by the tag it was shown with and dismissed.
        if (FRAG_TAG.equals(TAG_RENAME)) {
            Log.d(TAG, "Renaming Chair");
            // PreferenceSaver.addDevice takes the name before the key, while savedDeviceList is
            // keyed by the entry's key. Updating both keeps the stored names and this map in step,
            // so a later rename dialog is pre-filled.
            PreferenceSaver.addDevice(this, device.getValue(), device.getKey());
            savedDeviceList.put(device.getKey(), device.getValue());
            ((TextView) findViewById(R.id.selected_device_name)).setText(device.getValue());
            final Fragment dialog = getFragmentManager().findFragmentByTag(TAG_RENAME);
            if (dialog != null) {
                ((NameReclinerFragment) dialog).dismiss();
            }
        }
    }


    /**
     * Cleans up a payload string and hands it to the attached page that owns the characteristic
     * named by uuid. Data for an unknown characteristic, or for a page that is not added, is
     * dropped.
     */
    private void sendMessageToFragment(String data, String uuid) {
        String mService = "Unknown Service";
        // Line breaks and spaces are removed, then a payload longer than two characters loses its
        // first character. A, 1, space, 5 and a newline becomes A15 and then 15, while a
        // two-character payload such as 0A is kept whole.
        data = data.replaceAll("(\\r|\\n)", "");
        data = data.replace(" ","");
        if(data.length() > 2){
            data = data.substring(1);
        }
        Log.i(TAG, "The return data: " + data);
        // The characteristic name comes from the UUID, defaulting to Unknown Service, which
        // matches no case below, so nothing is delivered.
        mService = ReclinerGattAttributes.lookup(uuid, mService);

        // Recline pages receive the raw uuid, the cup holder page receives the characteristic
        // name, and heat and massage pages receive only the data.
        switch (mService) {
            case SERVICE_RECLINE_RECLINE:
            case SERVICE_RECLINE_LUMBAR:
            case SERVICE_RECLINE_HEADREST:
            case SERVICE_RECLINE_HOME:
            case SERVICE_RECLINE_SINGLE_MEMORY:
            case SERVICE_RECLINE_MULTIPLE_MEMORY:
                final int reclinePosition = savedServicesList.indexOf(SERVICE_RECLINE);
                final Fragment reclineFragment = mAdapter.getItem(reclinePosition);
                // A page the pager has let go has nothing to draw on, so its report is dropped;
                // selecting its tab again reads the value afresh.
                if (reclineFragment.isAdded()) {
                    ((ReclineFragment) reclineFragment).onActivityMessage(data, uuid);
                }
                break;
            case SERVICE_CUPHOLDER_COOL:

            case SERVICE_CUPHOLDER_LIGHT:

            case SERVICE_CUPHOLDER_RGB:
                // The three cup holder characteristics fall through to this one branch.
                final int cupHolderPosition = savedServicesList.indexOf(SERVICE_CUPHOLDER);
                final Fragment cupHolderFragment = mAdapter.getItem(cupHolderPosition);
                if (cupHolderFragment.isAdded()) {
                    ((CupHolderFragment) cupHolderFragment).onActivityMessage(data, mService);
                }
               break;
            case SERVICE_HEAT_INTENSITY:
                final int heatPosition = savedServicesList.indexOf(SERVICE_HEAT);
                final Fragment heatFragment = mAdapter.getItem(heatPosition);
                if (heatFragment.isAdded()) {
                    ((HeatFragment) heatFragment).onActivityMessage(data);
                }
                break;
            case SERVICE_MASSAGE_INTENSITY:
            case SERVICE_MASSAGE_MODE:
                final int massagePosition = savedServicesList.indexOf(SERVICE_MASSAGE);
                final Fragment massageFragment = mAdapter.getItem(massagePosition);
                if (massageFragment.isAdded()) {
                    ((MassageFragment) massageFragment).onActivityMessage(data);
                }
                break;
        }

    }

    /**
     * Registers four actions. onReceive handles three of them; the connected action reaches it but
     * takes no branch.
     */
    @NonNull
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Adds a tab for each recognised service in discovery order and records its name in
     * savedServicesList. The pager adapter is created after the loop, because its page count is
     * fixed at construction from the tab count.
     */
    private void getServiceList(@NonNull List<BluetoothGattService> gattServices) {
        String uuid;
        String serviceString;
        String unknownServiceString = "Unknown Service";
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            serviceString = ReclinerGattAttributes.lookup(uuid, unknownServiceString);
            // A service that ReclinerGattAttributes does not know comes back as the default string
            // and gets neither a tab nor a list entry.
            if (!serviceString.equals(unknownServiceString)) {
                switch (serviceString) {
                    case SERVICE_RECLINE:
                        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.service_recline));
                        break;
                    case SERVICE_CUPHOLDER:
                        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.service_cupholder));
                        break;
                    case SERVICE_MASSAGE:
                        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.service_massage));
                        break;
                    case SERVICE_HEAT:
                        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.service_heat));
                        break;
                }

                // The list entry is added for any recognised name, while a tab is added only for
                // the four cases above. PagerAdapter.getItem returns null when the two counts
                // differ.
                savedServicesList.add(serviceString);
            } else {
                Log.d(TAG, "service was not a match: " + serviceString);
            }

        }
        mAdapter = new PagerAdapter(getFragmentManager(), mTabLayout.getTabCount());
        mPager.setAdapter(mAdapter);

    }

    /**
     * Collects the chair's known characteristics from known services into mGattCharacteristics,
     * one single-entry map per characteristic keyed by its UUID string. It then queries the page
     * of the first service, since a new adapter starts on page 0.
     */
    private void parseGatt() {
        HashMap<String, BluetoothGattCharacteristic> currentCharacteristicData;
        String uuid;
        String serviceString;
        String charaString;
        String unknownServiceString = "Unknown Service";
        String unknownCharaString = "Unknown Characteristic";
        // Walks mGattServices, which the receiver sets just before this call.
        for (BluetoothGattService gattService : mGattServices) {
            uuid = gattService.getUuid().toString();
            Log.i(TAG, "Service UUID: " + uuid);
            serviceString = ReclinerGattAttributes.lookup(uuid, unknownServiceString);
            if (!serviceString.equals(unknownServiceString)) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    // A fresh map for each characteristic keeps exactly one entry per map, which
                    // the else-if chains in onCharacteristicQuery depend on.
                    currentCharacteristicData = new HashMap<>();
                    uuid = gattCharacteristic.getUuid().toString();
                    charaString = ReclinerGattAttributes.lookup(uuid, unknownCharaString);
                    if (!charaString.equals(unknownCharaString)) {
                        // Characteristics the lookup does not know are skipped, so only known ones
                        // are stored.
                        currentCharacteristicData.put(uuid, gattCharacteristic);
                        mGattCharacteristics.add(currentCharacteristicData);
                    }
                }
            }
        }

        // With no recognised service the list is empty and no query is made.
        if(savedServicesList.size() >= 1){
            String service = savedServicesList.get(0);
            switch (service) {
                case SERVICE_RECLINE:
                    currentFragment = TAG_RECLINE;
                    onCharacteristicQuery(currentFragment);
                    break;
                case SERVICE_CUPHOLDER:
                    currentFragment = TAG_CUPHOLDER;
                    onCharacteristicQuery(currentFragment);
                    break;
                case SERVICE_MASSAGE:
                    currentFragment = TAG_MASSAGE;
                    onCharacteristicQuery(currentFragment);
                    break;
                case SERVICE_HEAT:
                    currentFragment = TAG_HEAT;
                    onCharacteristicQuery(currentFragment);
                    break;
            }
        }

    }

    /**
     * Supplies a page for each pager position by the service name at that index. It keeps one
     * instance per service, so the activity can call getItem itself and reach the page it gave the
     * pager.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction from the tab count.
         */
        final int mNumOfTabs;
        /**
         * Created lazily and reused. If the pager drops a page and later asks for that position
         * again, it gets the same instance back; this is why callers check isAdded before
         * delivering data.
         */
        Fragment recline;
        Fragment cupHolder;
        Fragment massage;
        Fragment heat;

        private PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        /**
         * Returns null whenever the tab count no longer equals the number of saved services.
         * Otherwise it returns the cached page for the service at position, creating it on the
         * first request.
         */
        @Override
        @Nullable
        public Fragment getItem(int position) {
            Fragment fragment = null;
            int serviceSize = savedServicesList.size();
            if (mNumOfTabs != serviceSize) {
                Log.e(TAG, "Num of tabs or services out of bounds");
                return null;
            }
            else {
                Log.i(TAG,"mPager GetItem service list size:" + serviceSize);
                Log.i(TAG,"mPager GetItem position:"+position);
                // A name at this position that matches none of the four cases leaves fragment
                // null, so null is returned.
                String service = savedServicesList.get(position);
                switch (service) {
                    case SERVICE_RECLINE:
                        if (recline == null) {
                            recline = new ReclineFragment();
                        }
                        fragment = recline;
                        break;
                    case SERVICE_CUPHOLDER:
                        if (cupHolder == null) {
                            cupHolder = new CupHolderFragment();
                        }
                        fragment = cupHolder;
                        break;
                    case SERVICE_MASSAGE:
                        if (massage == null) {
                            massage = new MassageFragment();
                        }
                        fragment = massage;
                        break;
                    case SERVICE_HEAT:
                        if (heat == null) {
                            heat = new HeatFragment();
                        }
                        fragment = heat;
                        break;
                }
            }

            return fragment;
        }

        /**
         * The page count is the tab count given at construction, not the current list size.
         */
        @Override
        public int getCount() {
            return mNumOfTabs;
        }


    }

    /**
     * Shows the rename dialog for the current address, pre-filled with the saved name when one
     * exists. It is shown under TAG_RENAME so onDialogMessage can find and dismiss it.
     */
    private void launchNameReclinerDialog() {
        Bundle args;
        final NameReclinerFragment mDialog = new NameReclinerFragment();
        args = new Bundle();
        if (savedDeviceList.containsKey(mDeviceAddress)) {
            args.putString("name", savedDeviceList.get(mDeviceAddress));
        }
        args.putString("address", mDeviceAddress);
        // index is set to 0 here for every launch.
        args.putInt("index", 0);
        mDialog.setArguments(args);
        mDialog.show(getFragmentManager(), TAG_RENAME);
    }

}
