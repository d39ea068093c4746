/*
 * Lists the chairs stored by PreferenceSaver, with a header row and an empty view, and lets the
 * user delete or rename each one from a long-press context menu. onCreate loads the
 * address-to-name map once into deviceList and copies its entries into SavedDeviceListAdapter. A
 * delete goes through the adapter to preferences. A rename opens NameReclinerFragment, which
 * reports back through onDialogMessage, after which the adapter, preferences and deviceList are
 * all updated. ListView positions count the header, so context-menu positions are shifted before
 * they index the adapter.
 */
package com.selrolio.chaircontrol.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.libs.PreferenceSaver;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentDialogListener;
import com.selrolio.chaircontrol.ui.fragment.NameReclinerFragment;

import java.util.ArrayList;
import java.util.Map;

public class SavedDevicesActivity extends BaseActivity implements OnFragmentDialogListener {

    private final static String TAG = SavedDevicesActivity.class.getSimpleName();
    /**
     * Serves both as the fragment tag when the rename dialog is shown and as the tag matched in
     * onDialogMessage.
     */
    private final static String TAG_RENAME = NameReclinerFragment.class.getSimpleName();

    /* ------- [ Views ] ------- */
    private ListView savedDeviceList;

    /* ------- [ Adapters ] ------- */
    private SavedDeviceListAdapter mSavedDeviceListAdapter;
    /**
     * Read by launchNameDeviceDialog to prefill the current name for an address.
     */
    private Map<String, String> deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_devices);

        Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        RelativeLayout mSavedList = (RelativeLayout)findViewById(R.id.saved_list);

        // Size the saved list from the screen height and display density
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final double yRatio = 0.98201;
        final double dpSubtractor = 84.667;
        final double ySubtractor = 232.46;

        // density converts the dp-based subtractor into pixels. The other two constants apply to
        // raw pixel values.
        final float density = getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams layoutParams = mSavedList.getLayoutParams();
        // Example: with size.y = 1920 and density = 3, 0.98201 × 1920 = 1885.46, minus 254.00,
        // minus 232.46, gives 1399.00. The int cast truncates this to 1398 px.
        layoutParams.height = (int) ((yRatio * size.y - dpSubtractor * density) - ySubtractor);
        mSavedList.setLayoutParams(layoutParams);

        View empty = findViewById(R.id.list_empty);
        deviceList = PreferenceSaver.loadMap(this);
        // The adapter copies the entries. Later deletes change the adapter list and preferences
        // but not deviceList; renames change all three.
        mSavedDeviceListAdapter = new SavedDeviceListAdapter(deviceList);
        savedDeviceList = (ListView) findViewById(R.id.saved_device_list);
        savedDeviceList.setAdapter(mSavedDeviceListAdapter);
        savedDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clicks are NOT handled here so currently nothing happens
            }
        });
        // The empty view appears while the adapter has no rows.
        savedDeviceList.setEmptyView(empty);

        View header = LayoutInflater.from(this).inflate(R.layout.list_saved_header, null);
        header.setClickable(false);
        // The header takes ListView position 0, which is why onContextItemSelected subtracts the
        // header count.
        savedDeviceList.addHeaderView(header);

        // A long-press on a row opens the menu inflated from menu_device_context.
        registerForContextMenu(savedDeviceList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_device_context, menu);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // With one header, long-pressing the third visible row gives position 2 and adapter index
        // 1.
        int index = info.position - savedDeviceList.getHeaderViewsCount(); // Subtract any header's from the position
        if (index < 0) {
            // The header itself was long-pressed; there is no device to act on
            return true;
        }
        switch(item.getItemId()) {
            case R.id.action_delete:
                Log.d(TAG, "Deleting the Device:");
                // The entry's key, the address, is what PreferenceSaver removes.
                mSavedDeviceListAdapter.deleteItem(index);
                mSavedDeviceListAdapter.notifyDataSetChanged();
                break;
            case R.id.action_rename:
                Map.Entry<String,String> device = mSavedDeviceListAdapter.getItem(index);
                // The address and the adapter index go to the dialog so that it can report back
                // which row to replace.
                launchNameDeviceDialog(device.getKey(), index);
                break;
            default:
                Log.i(TAG, "Skipping item id:" + item.getItemId());
                break;
        }
        return true;
    }

    @Override
    public void onDialogMessage(@NonNull String FRAG_TAG, @NonNull Map.Entry<String, String> device, int index) {
        // Only callbacks from the rename dialog's tag are handled. Any other tag is ignored.
        if (FRAG_TAG.equals(TAG_RENAME)) {
            Log.d(TAG, "Renaming Chair");
            // The adapter writes the new name to preferences under the same address and swaps the
            // row. deviceList is then updated so that a later rename prefills the new name.
            mSavedDeviceListAdapter.updateItem(device, index);
            deviceList.put(device.getKey(), device.getValue());
            // Looked up by the same tag passed to show in launchNameDeviceDialog.
            Fragment dialog = getFragmentManager().findFragmentByTag(TAG_RENAME);
            if (dialog != null) {
                ((NameReclinerFragment) dialog).dismiss();
            }
        }
    }

    /**
     * "name" is left out when the address is not in deviceList, so the dialog then receives only
     * "address" and "index".
     */
    private void launchNameDeviceDialog(String mDeviceAddress, Integer index) {
        NameReclinerFragment mDialog = new NameReclinerFragment();
        Bundle args = new Bundle();

        // Populate the arguments to the chair dialog
        if (deviceList.containsKey(mDeviceAddress)){
            args.putString("name", deviceList.get(mDeviceAddress));
        }
        args.putString("address", mDeviceAddress);
        args.putInt("index", index);

        mDialog.setArguments(args);
        mDialog.show(getFragmentManager(), TAG_RENAME);
    }

    /**
     * Caches the row's name TextView in the view tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView deviceName;
    }

    private class SavedDeviceListAdapter extends BaseAdapter {

        /* ------- [ Adapters ] ------- */
        @NonNull
        private final ArrayList<Map.Entry<String, String>> mSavedDevices;

        private SavedDeviceListAdapter(@NonNull Map<String, String> devices) {
            mSavedDevices = new ArrayList<>();
            mSavedDevices.addAll(devices.entrySet());
            // The final field is declared after the constructor, but Java field order does not
            // matter for assignment here.
            mInflater = getLayoutInflater();
        }

        @NonNull
        private final LayoutInflater mInflater;

        /**
         * device holds address as key and name as value. i must be a valid row index, or set
         * throws IndexOutOfBoundsException.
         */
        private void updateItem(@NonNull Map.Entry<String,String> device, int i){
            PreferenceSaver.addDevice(getBaseContext(), device.getValue(), device.getKey()); // Update the Savelist
            mSavedDevices.set(i, device); // Update the view
            notifyDataSetChanged();
        }

        private void deleteItem(int i){
            Log.i(TAG, "The id :" + i);
            // The entry is read before removal so that its address is still available for the
            // preferences delete.
            Map.Entry<String,String> item = getItem(i);
            PreferenceSaver.removeDevice(getBaseContext(), item.getKey());
            mSavedDevices.remove(i);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mSavedDevices.size();
        }

        @Override
        public Map.Entry<String,String> getItem(int i) {
            return mSavedDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the row position.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                // Inflating against the parent without attaching gives the row correct layout
                // params. A recycled row instead reuses its tagged holder.
                convertView = mInflater.inflate(R.layout.listitem_saved_device, viewGroup, false);
                viewHolder = new ViewHolder();

                viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map.Entry<String, String> device = mSavedDevices.get(i);
            // Only the name is shown. The address stays in the entry for delete and rename.
            String deviceName = device.getValue();
            viewHolder.deviceName.setText(deviceName);

            return convertView;
        }
    }
}
