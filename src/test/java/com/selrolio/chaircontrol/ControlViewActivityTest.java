/*
 * Drives ControlViewActivity under Robolectric against the chair that ChairHost starts. Each test
 * writes the current-chair preferences in setUp and launches the screen through connect. It then
 * selects tabs, presses controls and checks either the first byte the chair holds for a
 * characteristic or the latest bytes written. Other tests have the chair report values and check
 * which drawables are shown. The chair, controller and activity fields are replaced whenever a
 * test restarts the chair or the screen. Each action is followed by idling the main looper, so
 * posted work and pager scrolls finish before anything is asserted.
 */
package com.selrolio.chaircontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selrolio.chaircontrol.data.BluetoothLEService;
import com.selrolio.chaircontrol.data.ReclinerGattAttributes;
import com.selrolio.chaircontrol.libs.PreferenceSaver;
import com.selrolio.chaircontrol.stubs.ChairStandIn;
import com.selrolio.chaircontrol.ui.activity.ControlViewActivity;
import com.selrolio.chaircontrol.ui.activity.HelpActivity;
import com.selrolio.chaircontrol.ui.fragment.NameReclinerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlViewActivityTest {
    private Application app;
    /**
     * Reassigned whenever a test calls ChairHost.start again, so later checks read the newest
     * chair.
     */
    private ChairStandIn chair;
    private ActivityController<ControlViewActivity> controller;
    private ControlViewActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        chair = ChairHost.start(app);
        // commit writes synchronously, so the preferences are in place before connect builds the
        // activity.
        app.getSharedPreferences("CurrentDevicePrefs", Context.MODE_PRIVATE).edit()
                .putString("deviceAddress", ChairStandIn.ADDRESS).putString("deviceName", "Chair").commit();
    }

    /**
     * With saved set, the chair is stored as "Den chair" first. The tests then expect no naming
     * dialog, while connect(false) expects NameReclinerFragment to be shown.
     */
    private void connect(boolean saved) {
        if (saved) {
            PreferenceSaver.addDevice(app, "Den chair", ChairStandIn.ADDRESS);
        }
        // setup takes the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(ControlViewActivity.class).setup();
        activity = controller.get();
        // Lets the bind, the connection and the discovery broadcasts run, so the tabs exist before
        // a test reads them.
        idle();
    }

    private static void idle() {
        // Long enough for the pager to finish scrolling to a page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Selects the tab with the text and returns its page's view. */
    private View open(String tabText) {
        // The two arrays run in parallel: a tab text's index in texts picks the fragment class
        // name. tabText must be one of the four texts.
        final List<String> texts = Arrays.asList("Recline", "Cup holder", "Massage", "Heat");
        final String[] fragments = {"ReclineFragment", "CupHolderFragment", "MassageFragment", "HeatFragment"};
        final TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tabs are matched by text, not by position, so the helper does not depend on tab order.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabText.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
                idle();
            }
        }
        // The pager keeps neighbouring pages attached too, so the page is picked by its fragment's
        // class name.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.getClass().getSimpleName().equals(fragments[texts.indexOf(tabText)])) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No page " + tabText);
    }

    private static void touch(View view, int action) {
        // Arguments are down time 0, event time now, the action, x 0, y 0 and no meta state; the
        // touch lands at the view's top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    /** Presses and releases the button, checking the code kept by the chair after each. */
    private void pressAndRelease(View page, int buttonId, String characteristic, int down, int up) {
        // Example: the recline open button must leave 0x20 in POWER_RECLINE_CHAR while held and
        // 0x2A once released.
        final View button = page.findViewById(buttonId);
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals(characteristic, (byte) down, chair.value(characteristic)[0]);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(characteristic, (byte) up, chair.value(characteristic)[0]);
    }

    private void click(View page, int viewId, String characteristic, int code) {
        page.findViewById(viewId).performClick();
        // Idles before reading, so any write posted by the click has reached the chair.
        idle();
        assertEquals(characteristic, (byte) code, chair.value(characteristic)[0]);
    }

    private static void assertDrawn(int drawableId, Drawable drawable) {
        // Compares the resource id a drawable was loaded from, so the test checks which image is
        // shown without comparing pixels.
        assertEquals(drawableId, shadowOf(drawable).getCreatedFromResId());
    }

    @Test
    public void connectsAndShowsATabPerService() {
        connect(true);
        final TabLayout tabs = activity.findViewById(R.id.tab_layout);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // Exactly one tab per expected service, in any order.
        assertEquals(4, texts.size());
        assertTrue(texts.containsAll(Arrays.asList("Recline", "Cup holder", "Massage", "Heat")));
        assertTrue(shadowOf(chair.gatt()).isConnected());
        assertEquals(View.VISIBLE, open("Recline").findViewById(R.id.stub_motor_recline).getVisibility());
        // No dialog appears, because connect(true) saved the chair beforehand.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void reclineControlsWriteTheirCodes() {
        connect(true);
        final View page = open("Recline");
        pressAndRelease(page, R.id.recline_open_button, "POWER_RECLINE_CHAR", 0x20, 0x2A);
        pressAndRelease(page, R.id.recline_close_button, "POWER_RECLINE_CHAR", 0x25, 0x2A);
        pressAndRelease(page, R.id.lumbar_open_button, "LUMBAR_CHAR", 0x20, 0x2A);
        pressAndRelease(page, R.id.lumbar_close_button, "LUMBAR_CHAR", 0x25, 0x2A);
        pressAndRelease(page, R.id.head_rest_open_button, "HEAD_REST_CHAR", 0x20, 0x2A);
        pressAndRelease(page, R.id.head_rest_close_button, "HEAD_REST_CHAR", 0x25, 0x2A);
        pressAndRelease(page, R.id.button_home_power, "RECLINE_HOME_CHAR", 0x20, 0x25);
        pressAndRelease(page, R.id.memory_set_button, "RECLINE_SINGLE_MEMORY_CHAR", 0x20, 0x30);
        pressAndRelease(page, R.id.memory_go_button, "RECLINE_MULTIPLE_MEMORY_CHAR", 0x25, 0x30);
        pressAndRelease(page, R.id.memory_one_set_button, "RECLINE_MULTIPLE_MEMORY_CHAR", 0x20, 0x30);
        pressAndRelease(page, R.id.memory_one_go_button, "RECLINE_SINGLE_MEMORY_CHAR", 0x25, 0x30);
        pressAndRelease(page, R.id.memory_two_set_button, "RECLINE_MULTIPLE_MEMORY_CHAR", 0x2A, 0x30);
        pressAndRelease(page, R.id.memory_two_go_button, "RECLINE_MULTIPLE_MEMORY_CHAR", 0x2F, 0x30);
        // After the memory one go release at 865 left RECLINE_SINGLE_MEMORY_CHAR at 0x30, pressing
        // memory two go must not change it.
        touch(page.findViewById(R.id.memory_two_go_button), MotionEvent.ACTION_DOWN);
        assertEquals((byte) 0x30, chair.value("RECLINE_SINGLE_MEMORY_CHAR")[0]);
    }

    @Test
    public void cupHolderControlsWriteTheirCodes() {
        connect(true);
        final View page = open("Cup holder");
        // Two clicks on the cooling icon write 0x5A and then 0x5F.
        click(page, R.id.cooling_icon, "CUP_HOLDER_COOL_CHAR", 0x5A);
        click(page, R.id.cooling_icon, "CUP_HOLDER_COOL_CHAR", 0x5F);
        // Four clicks on the light icon write 0x50, 0x5A, 0x5F and 0x55 in turn.
        click(page, R.id.light_icon, "CUP_HOLDER_LIGHT_CHAR", 0x50);
        click(page, R.id.light_icon, "CUP_HOLDER_LIGHT_CHAR", 0x5A);
        click(page, R.id.light_icon, "CUP_HOLDER_LIGHT_CHAR", 0x5F);
        click(page, R.id.light_icon, "CUP_HOLDER_LIGHT_CHAR", 0x55);

        // The picker starts at cyan; the top bar then picks red at its left end; the bottom bar's
        // right end is the colour at full brightness, sent as 07 RR GG BB.
        final View top = page.findViewById(R.id.top);
        // An x past the right edge is clamped by GradientView to position 1, which is full
        // brightness. An ACTION_UP alone counts as a pick, and the whole written value is checked,
        // not just its first byte.
        final View bottom = page.findViewById(R.id.bottom);
        bottom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bottom.getWidth() + 1, 1, 0));
        assertArrayEquals(new byte[]{0x07, 0x00, (byte) 0xFF, (byte) 0xFF}, shadowOf(chair.gatt()).getLatestWrittenBytes());
        // x 0 on the hue bar is hue 0, which is red; the hue bar hands it to the brightness bar,
        // so the next full-brightness pick sends FF 00 00.
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 1, 0));
        bottom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bottom.getWidth() + 1, 1, 0));
        assertArrayEquals(new byte[]{0x07, (byte) 0xFF, 0x00, 0x00}, shadowOf(chair.gatt()).getLatestWrittenBytes());
        // x 0 on the brightness bar gives value 0, so the colour is black and all three colour
        // bytes are 00.
        bottom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1, 0));
        assertArrayEquals(new byte[]{0x07, 0x00, 0x00, 0x00}, shadowOf(chair.gatt()).getLatestWrittenBytes());
    }

    @Test
    public void heatAndMassageControlsWriteTheirCodes() {
        connect(true);
        View page = open("Heat");
        // Each level button writes its own code, and the power button then writes 0x49.
        click(page, R.id.button_heat_low, "HEAT_INTENSITY_CHAR", 0x46);
        click(page, R.id.button_heat_medium, "HEAT_INTENSITY_CHAR", 0x43);
        click(page, R.id.button_heat_high, "HEAT_INTENSITY_CHAR", 0x40);
        click(page, R.id.button_heat_power, "HEAT_INTENSITY_CHAR", 0x49);

        page = open("Massage");
        // Turning massage on writes 0x36, the same code the high button writes at 909.
        click(page, R.id.massage_power_button, "MASSAGE_INTENSITY_CHAR", 0x36);
        click(page, R.id.button_massage_low, "MASSAGE_INTENSITY_CHAR", 0x3A);
        click(page, R.id.button_massage_medium, "MASSAGE_INTENSITY_CHAR", 0x38);
        click(page, R.id.button_massage_high, "MASSAGE_INTENSITY_CHAR", 0x36);
        click(page, R.id.button_massage_pulse, "MASSAGE_MODE_CHAR", 0x34);
        click(page, R.id.button_massage_wave, "MASSAGE_MODE_CHAR", 0x30);
        click(page, R.id.button_massage_steady, "MASSAGE_MODE_CHAR", 0x32);
        // A second press of the power button writes 0x3C and leaves the massage off.
        click(page, R.id.massage_power_button, "MASSAGE_INTENSITY_CHAR", 0x3C);
        // With the massage off, a mode is not sent.
        click(page, R.id.button_massage_pulse, "MASSAGE_MODE_CHAR", 0x32);
    }

    @Test
    public void massagePowersOnAChairWithoutModes() {
        // Replaces the chair from setUp with one lacking MASSAGE_MODE_CHAR; power must still write
        // 0x36 and light both the power and high buttons.
        chair = ChairHost.start(app, "MASSAGE_MODE_CHAR");
        connect(true);
        final View page = open("Massage");
        click(page, R.id.massage_power_button, "MASSAGE_INTENSITY_CHAR", 0x36);
        assertDrawn(R.drawable.power_button_on, ((ImageButton) page.findViewById(R.id.massage_power_button)).getDrawable());
        assertDrawn(R.drawable.button_pressed, page.findViewById(R.id.button_massage_high).getBackground());
    }

    @Test
    public void chairReportsLightTheControls() {
        connect(true);
        final View recline = open("Recline");
        // The chair pushes a value as if notified; the idle lets the broadcast reach the page
        // before the drawable is checked.
        chair.report("POWER_RECLINE_CHAR", 0x20);
        idle();
        final ImageButton open = recline.findViewById(R.id.recline_open_button);
        final ImageButton close = recline.findViewById(R.id.recline_close_button);
        assertDrawn(R.drawable.recline_open_on, open.getDrawable());
        // Reporting 0x2A turns both the open and close images back to their off state.
        chair.report("POWER_RECLINE_CHAR", 0x2A);
        idle();
        assertDrawn(R.drawable.recline_open_off, open.getDrawable());
        assertDrawn(R.drawable.recline_close_off, close.getDrawable());

        final View heat = open("Heat");
        chair.report("HEAT_INTENSITY_CHAR", 0x40);
        idle();
        // The reported level lights the high button and leaves the power button's background
        // normal.
        assertDrawn(R.drawable.button_pressed, heat.findViewById(R.id.button_heat_high).getBackground());
        assertDrawn(R.drawable.button_normal, heat.findViewById(R.id.button_heat_power).getBackground());
    }

    @Test
    public void reportForAPageLetGoIsReadAgainWhenItsTabReturns() {
        connect(true);
        open("Massage");
        final TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Two tabs away, one at a time, the pager lets the massage page go.
        final int step = tabs.getSelectedTabPosition() < 2 ? 1 : -1;
        // Moving right from position 0 or 1 and left from 2 or 3 keeps both steps inside the four
        // tabs; for example, massage at 3 steps to 2, then to 1.
        open(String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition() + step).getText()));
        open(String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition() + step).getText()));
        chair.report("MASSAGE_INTENSITY_CHAR", 0x36);
        idle();
        // The value was reported while the page was gone, so it can only show if the page reads it
        // again when its tab returns.
        assertDrawn(R.drawable.button_pressed, open("Massage").findViewById(R.id.button_massage_high).getBackground());
    }

    @Test
    public void reportedDataIsNormalisedBeforeTheFragmentsSeeIt() {
        connect(true);
        // Two characters stay as they are once breaks and spaces are gone; a longer value loses
        // its first character.
        final View recline = open("Recline");
        // " \r\n2 0 " without breaks and spaces is "20", two characters, which are kept and light
        // the open button as the reported byte 0x20 does.
        sendData(" \r\n2 0 ", "POWER_RECLINE_CHAR");
        assertDrawn(R.drawable.recline_open_on, ((ImageButton) recline.findViewById(R.id.recline_open_button)).getDrawable());
        final View heat = open("Heat");
        // "@\n40 " is what BluetoothLEService.broadcastUpdate builds for the single byte 0x40. It
        // becomes "@40", then loses its first character to leave "40", lighting the high heat
        // button.
        sendData("@\n40 ", "HEAT_INTENSITY_CHAR");
        assertDrawn(R.drawable.button_pressed, heat.findViewById(R.id.button_heat_high).getBackground());
    }

    private void sendData(String data, String characteristic) {
        // Sends the broadcast straight from the app, bypassing the chair, so the exact data string
        // reaches the screen; the UUID is looked up by characteristic name.
        app.sendBroadcast(new Intent(BluetoothLEService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLEService.EXTRA_DATA, data)
                .putExtra(BluetoothLEService.EXTRA_UUID, ReclinerGattAttributes.lookupByName(characteristic)));
        idle();
    }

    @Test
    public void unsavedChairIsNamedOnConnect() {
        // The chair is not saved, so the naming dialog appears on connect.
        connect(false);
        final NameReclinerFragment dialog = nameDialog();
        final EditText name = dialog.getView().findViewById(R.id.recliner_name);
        // Submitting with an empty name shows the toast and saves nothing.
        dialog.getView().findViewById(R.id.submit_new_name_button).performClick();
        assertEquals("You must name your device in-order to save it.", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceSaver.loadMap(app).isEmpty());

        name.setText("Den chair");
        // With a name, the chair is saved under its address and the dialog is removed.
        dialog.getView().findViewById(R.id.submit_new_name_button).performClick();
        idle();
        assertEquals("Den chair", PreferenceSaver.loadMap(app).get(ChairStandIn.ADDRESS));
        assertNull(activity.getFragmentManager().findFragmentByTag("NameReclinerFragment"));
    }

    private NameReclinerFragment nameDialog() {
        final NameReclinerFragment dialog =
                (NameReclinerFragment) activity.getFragmentManager().findFragmentByTag("NameReclinerFragment");
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void menuRenamesOpensHelpAndDisconnects() {
        connect(true);
        // The rename dialog opens already filled with the saved name.
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        idle();
        final EditText name = nameDialog().getView().findViewById(R.id.recliner_name);
        assertEquals("Den chair", name.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_help_connected);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        // Disconnecting both closes the GATT and finishes the screen.
        assertTrue(shadowOf(chair.gatt()).isClosed());
        assertFalse(shadowOf(chair.gatt()).isConnected());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chairDroppingTheConnectionShowsTheDialog() {
        connect(true);
        // The chair ends the connection; the screen must show a dialog and stay open until its
        // positive button is clicked.
        chair.dropConnection();
        idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the positive button finishes the activity.
        assertFalse(activity.isFinishing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controlsKeepTheirStateAcrossADetach() {
        connect(true);
        click(open("Cup holder"), R.id.cooling_icon, "CUP_HOLDER_COOL_CHAR", 0x5A);
        click(open("Heat"), R.id.button_heat_high, "HEAT_INTENSITY_CHAR", 0x40);
        final View massage = open("Massage");
        // Turns the massage on without checking the written code, so that a mode can then be sent.
        massage.findViewById(R.id.massage_power_button).performClick();
        click(massage, R.id.button_massage_wave, "MASSAGE_MODE_CHAR", 0x30);

        // Closing the screen detaches the fragments; the next screen makes new ones, and binds a
        // new service, as the host makes one once the last is unbound.
        idle();
        // Tears the first screen down fully before the second one is launched.
        controller.pause().stop().destroy();
        chair = ChairHost.start(app);
        connect(true);
        // The cooling state set before the restart is drawn again on the new fragments.
        assertDrawn(R.drawable.cupholder_cooling_on, open("Cup holder").findViewById(R.id.cooling_icon).getBackground());
        // Heat starts off; its power button sends the level kept.
        click(open("Heat"), R.id.button_heat_power, "HEAT_INTENSITY_CHAR", 0x40);
        final View massageAgain = open("Massage");
        massageAgain.findViewById(R.id.massage_power_button).performClick();
        // After power on, the wave mode chosen before the restart is shown as pressed.
        assertDrawn(R.drawable.button_pressed, massageAgain.findViewById(R.id.button_massage_wave).getBackground());
    }
}
