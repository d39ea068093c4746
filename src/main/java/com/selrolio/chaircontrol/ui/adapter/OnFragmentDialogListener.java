/*
 * Callback contract that passes an id, one string key-value entry and its index to the
 * implementer.
 */
package com.selrolio.chaircontrol.ui.adapter;

import android.support.annotation.NonNull;

import java.util.Map;

public interface OnFragmentDialogListener {
    void onDialogMessage(@NonNull String id, @NonNull Map.Entry<String, String> data, int index);
}
