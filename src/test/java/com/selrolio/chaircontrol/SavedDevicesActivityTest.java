/*
 * Saves one chair under a name and an address in preferences, opens SavedDevicesActivity, and
 * drives its list through the long-press context menu. Position 0 of the ListView is a header, so
 * the saved chair is at position 1 and the count is saved chairs plus one. Renaming goes through
 * NameReclinerFragment: an empty name is refused with a toast and nothing is stored, while a new
 * name is stored, shown and closes the dialog. Deleting the header row changes nothing, and
 * deleting the chair removes it from the list and from preferences and shows the empty view.
 */
package com.selrolio.chaircontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrolio.chaircontrol.libs.PreferenceSaver;
import com.selrolio.chaircontrol.ui.activity.SavedDevicesActivity;
import com.selrolio.chaircontrol.ui.fragment.NameReclinerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SavedDevicesActivityTest {
    private Application app;
    private SavedDevicesActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceSaver.addDevice(app, "Den chair", "C4:A1:00:00:00:01");
        activity = Robolectric.setupActivity(SavedDevicesActivity.class);
        list = activity.findViewById(R.id.saved_device_list);
        // Lays out the rows so getChildAt finds them; the tests call it again after each change
        // because the list does not re-lay itself out here.
        shadowOf(list).populateItems();
    }

    /** The text of the row at the ListView position, below the header. */
    private String row(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.device_name)).getText().toString();
    }

    /** Long-presses the row at the ListView position and picks the context menu item. */
    private void longPress(int position, int itemId) {
        // The info carries the row's view and passes the ListView position as both position and
        // id, as a long press on that row would.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
        // A bare RoboMenuItem has no menu info, so the override hands the activity the info built
        // above.
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Runs the work the menu action posted to the main looper, such as showing the dialog,
        // before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheSavedChairsAndRenamesOne() {
        // One saved chair plus the header gives 2.
        assertEquals(2, list.getCount());
        assertEquals("Den chair", row(1));

        longPress(1, R.id.action_rename);
        final NameReclinerFragment dialog =
                (NameReclinerFragment) activity.getFragmentManager().findFragmentByTag("NameReclinerFragment");
        final EditText name = dialog.getView().findViewById(R.id.recliner_name);
        assertEquals("Den chair", name.getText().toString());

        // With an empty name the stored name must stay "Den chair", which is checked after the
        // toast.
        name.setText("");
        dialog.getView().findViewById(R.id.submit_new_name_button).performClick();
        assertEquals("You must name your device in-order to save it.", ShadowToast.getTextOfLatestToast());
        assertEquals("Den chair", PreferenceSaver.loadMap(app).get("C4:A1:00:00:00:01"));

        name.setText("Porch chair");
        dialog.getView().findViewById(R.id.submit_new_name_button).performClick();
        // Lets the save reach the list, then lays the rows out again before reading position 1.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        assertEquals("Porch chair", row(1));
        assertEquals("Porch chair", PreferenceSaver.loadMap(app).get("C4:A1:00:00:00:01"));
        // A successful rename removes the dialog.
        assertNull(activity.getFragmentManager().findFragmentByTag("NameReclinerFragment"));
    }

    @Test
    public void deleteRemovesTheRowAndTheSavedChair() {
        // Position 0 is the header, so the count stays at 2.
        longPress(0, R.id.action_delete);
        assertEquals(2, list.getCount());

        longPress(1, R.id.action_delete);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        final Map<String, String> saved = PreferenceSaver.loadMap(app);
        assertFalse(saved.containsKey("C4:A1:00:00:00:01"));
        // A count of 1 is the header alone, so the empty view must now be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
    }
}
