/*
 * Shows a help screen whose intro is rendered from an HTML string resource with tappable links,
 * and makes the massage, heat and cup holder sections visible. onClickHelp maps the id of the
 * clicked view to a topic string resource and opens TopicActivity with that resource id. A view
 * with no mapped topic gets a long toast instead.
 */
package com.selrolio.chaircontrol.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolio.chaircontrol.R;

public class HelpActivity extends Activity {

    /**
     * Extra key carrying the topic's string resource id. TopicActivity must read the same key.
     */
    public static final String ARG_TEXT_ID = "text_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        TextView textView = (TextView) findViewById(R.id.help_page_intro);
        if (textView != null) {
            // LinkMovementMethod is what makes links inside the HTML text respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // From API 24 the overload with a mode flag is used. Older versions only have the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(getString(R.string.help_page_intro_html), Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.setText(Html.fromHtml(getString(R.string.help_page_intro_html)));
            }
        }

        LinearLayout mHelpMassage = (LinearLayout)findViewById(R.id.massage);
        LinearLayout mHelpHeat = (LinearLayout)findViewById(R.id.heat);
        LinearLayout mHelpCupholder = (LinearLayout)findViewById(R.id.cupholder);

        mHelpMassage.setVisibility(View.VISIBLE);
        mHelpHeat.setVisibility(View.VISIBLE);
        mHelpCupholder.setVisibility(View.VISIBLE);
    }

    public void onClickHelp(@NonNull View v) {
        // -1 marks "no topic". Android resource ids are positive, so any match makes textId
        // non-negative and passes the check below.
        int textId = -1;
        switch (v.getId()) {
            case R.id.help_massage_button:
                textId = R.string.help_massage;
                break;
            case R.id.help_heat_button:
                textId = R.string.help_heat;
                break;
            case R.id.help_cupholder_button:
                textId = R.string.help_cupholder;
                break;
            case R.id.help_recline_button:
                textId = R.string.help_recline;
                break;
            case R.id.help_saved_devices_button:
                textId = R.string.help_saved_devices;
                break;
            case R.id.help_available_devices_button:
                textId = R.string.help_available_devices;
                break;
            default:
                break;
        }

        if (textId >= 0) {
            startInfoActivity(textId);
        } else {
            toast("Detailed Help for that topic is not available.", true);
        }
    }

    private void startInfoActivity(int textId) {
        if (textId >= 0) {
            // Explicit intent that passes only the resource id. The topic screen resolves the text
            // itself.
            Intent helpIntent = new Intent(this, TopicActivity.class);
            helpIntent.putExtra(ARG_TEXT_ID, textId);
            startActivity(helpIntent);
        } else {
            toast("No information is available for topic: " + textId, true);
        }
    }

    /**
     * The application context is used, so the toast is not tied to this activity's window.
     */
    private void toast(String msg, boolean longLength) {
        Toast.makeText(getApplicationContext(), msg, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
