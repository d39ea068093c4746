/*
 * Builds the screen in code: a TextView padded by 16 dp converted to pixels (for example 32 px at
 * density 2), wrapped in a ScrollView so a long topic can scroll.
 */
package com.selrolio.chaircontrol.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows one help topic: the string resource whose id HelpActivity passes under ARG_TEXT_ID.
 */
public class TopicActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        final TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        // With no extra the id is 0, which names no resource, so setText throws
        // Resources.NotFoundException; the caller must always pass ARG_TEXT_ID.
        textView.setText(getIntent().getIntExtra(HelpActivity.ARG_TEXT_ID, 0));
        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
