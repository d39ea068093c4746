/*
 * Checks that the help screen opens with its intro text and that each of six topic buttons starts
 * TopicActivity showing the string paired with that button. Robolectric only records the started
 * intent instead of launching anything, so the loop builds each TopicActivity from that intent
 * itself and reads its text.
 */
package com.selrolio.chaircontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrolio.chaircontrol.ui.activity.HelpActivity;
import com.selrolio.chaircontrol.ui.activity.TopicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void eachTopicButtonOpensItsOwnText() {
        final HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        assertTrue(((TextView) help.findViewById(R.id.help_page_intro)).getText().toString().startsWith("Chair Control drives"));
        // Each pair is a button's view id, then the string resource id that its topic page must
        // show.
        final int[][] topics = {
                {R.id.help_available_devices_button, R.string.help_available_devices},
                {R.id.help_saved_devices_button, R.string.help_saved_devices},
                {R.id.help_recline_button, R.string.help_recline},
                {R.id.help_massage_button, R.string.help_massage},
                {R.id.help_heat_button, R.string.help_heat},
                {R.id.help_cupholder_button, R.string.help_cupholder},
        };
        for (int[] topic : topics) {
            final View button = help.findViewById(topic[0]);
            // The button's parent row must be visible, not only the button, or a user could not
            // reach it.
            assertEquals(View.VISIBLE, ((View) button.getParent()).getVisibility());
            button.performClick();
            // Taking the next intent removes it from the queue, so each pass sees only its own
            // click's intent. If the click started nothing, this is null and the next line fails.
            final Intent intent = shadowOf(help).getNextStartedActivity();
            assertEquals(TopicActivity.class.getName(), intent.getComponent().getClassName());
            final Activity topicActivity = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
            final ViewGroup content = topicActivity.findViewById(android.R.id.content);
            // Assumes the topic page's content is a ScrollView whose first child is the TextView;
            // a different layout breaks these casts.
            final TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
            assertEquals(help.getString(topic[1]), text.getText().toString());
        }
    }
}
