/*
 * Callback contract through which fragments, each identified by an id string, send values to their
 * host, announce that they are detaching and ask for characteristic queries.
 */
package com.selrolio.chaircontrol.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface OnFragmentInteractionListener {
    void onFragmentMessage(@NonNull String id, @Nullable Object data);
    void onFragmentDetach(@NonNull String id);
    void onCharacteristicQuery(@NonNull String id);
}
