package com.selrolio.chaircontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.selrolio.chaircontrol.data.BluetoothLEService;
import com.selrolio.chaircontrol.libs.PreferenceSaver;
import com.selrolio.chaircontrol.stubs.ChairStandIn;
import com.selrolio.chaircontrol.ui.activity.ControlViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControlViewActivityTest {
    private Application app;
    private ChairStandIn chair;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        chair = new ChairStandIn(app);
        app.getSharedPreferences("CurrentDevicePrefs", Context.MODE_PRIVATE).edit()
                .putString("deviceAddress", ChairStandIn.ADDRESS).putString("deviceName", "Chair").commit();
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLEService.class), service.onBind(null));
    }

    @Test
    public void connectsAndShowsTabs() {
        PreferenceSaver.addDevice(app, "Den chair", ChairStandIn.ADDRESS);
        ActivityController<ControlViewActivity> controller = Robolectric.buildActivity(ControlViewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
    }
}
