/*
 * Checks under Robolectric three things: scanning lists only the chair, tapping its row stores the
 * chair in CurrentDevicePrefs and starts ControlViewActivity, and the menu starts the saved-chairs
 * and help screens. setUp puts the chair and one other device in range before launching the
 * screen, then idles the looper and lays out the rows so each test sees a filled list.
 */
package com.selrolio.chaircontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolio.chaircontrol.stubs.ChairStandIn;
import com.selrolio.chaircontrol.ui.activity.AvailableDevicesActivity;
import com.selrolio.chaircontrol.ui.activity.ControlViewActivity;
import com.selrolio.chaircontrol.ui.activity.HelpActivity;
import com.selrolio.chaircontrol.ui.activity.SavedDevicesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvailableDevicesActivityTest {
    private Application app;
    private AvailableDevicesActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Puts the chair in range and makes BluetoothLEService available to bind.
        final ChairStandIn chair = ChairHost.start(app);
        // A second device under another name, which the scan filter must leave out.
        chair.advertiseOther("C4:A1:00:00:00:02", "Lamp");
        activity = Robolectric.setupActivity(AvailableDevicesActivity.class);
        // Runs the posted main-looper work, so scan results reach the adapter before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.available_device_list);
        // Lays out the rows, so getChildAt returns real row views.
        shadowOf(list).populateItems();
    }

    @Test
    public void scanListsTheChairAndNotOtherDevices() {
        // One row, because the device named "Lamp" was dropped by the name check.
        assertEquals(1, list.getCount());
        assertEquals("Chair", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        assertEquals(ChairStandIn.ADDRESS, ((TextView) list.getChildAt(0).findViewById(R.id.device_address)).getText().toString());
    }

    @Test
    public void tapStoresTheChairAndOpensItsControls() {
        // Clicking position 0 sends the chair's address through the activity's item listener.
        shadowOf(list).performItemClick(0);
        final SharedPreferences current = app.getSharedPreferences("CurrentDevicePrefs", Context.MODE_PRIVATE);
        assertEquals(ChairStandIn.ADDRESS, current.getString("deviceAddress", null));
        assertEquals("Chair", current.getString("deviceName", null));
        assertEquals(ControlViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensSavedChairsAndHelp() {
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // help intent.
        shadowOf(activity).clickMenuItem(R.id.action_saved_devices);
        assertEquals(SavedDevicesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
