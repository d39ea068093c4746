/*
 * Prepares a test's Bluetooth side. It creates BluetoothLEService through Robolectric and
 * registers its binder, so bindService calls for that component receive this instance. It then
 * returns the chair object built from the app and the characteristic names passed as missing.
 */
package com.selrolio.chaircontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.selrolio.chaircontrol.data.BluetoothLEService;
import com.selrolio.chaircontrol.stubs.ChairStandIn;

import org.robolectric.Robolectric;

/** The host's part: the chair in range, and BluetoothLEService ready for bindService. */
final class ChairHost {
    private ChairHost() {
    }

    /**
     * missing names characteristics to leave out of the chair; the massage test passes
     * MASSAGE_MODE_CHAR to get a chair without massage modes.
     */
    static ChairStandIn start(Application app, String... missing) {
        final BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLEService.class), service.onBind(null));
        return new ChairStandIn(app, missing);
    }
}
