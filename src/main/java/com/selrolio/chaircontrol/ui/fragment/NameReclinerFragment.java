/*
 * Dialog for naming a recliner. newInstance packs the current name, address and index into the
 * arguments, onCreate reads them back, and onCreateView prefills the text field when the name is
 * non-empty. Submitting sends the host's listener an entry mapping the address to the typed name,
 * together with the index; an empty name shows a toast instead.
 */
package com.selrolio.chaircontrol.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentDialogListener;

import java.util.AbstractMap;
import java.util.Map;

public class NameReclinerFragment extends DialogFragment {

    private static final String TAG = NameReclinerFragment.class.getSimpleName();
    @Nullable
    private OnFragmentDialogListener mListener;
    @Nullable
    private String mReclinerName, mReclinerAddress;
    private int mReclinerIndex;
    private EditText mEditReclinerName;
    private Context parentContext;

    @NonNull
    public static NameReclinerFragment newInstance(String title, String address, int index) {
        // Values go through the argument bundle rather than fields so that getArguments() returns
        // them again when the system recreates the fragment.
        NameReclinerFragment mNameReclinerFragment = new NameReclinerFragment();
        Bundle args = new Bundle();
        args.putString("name", title);
        args.putString("address", address);
        args.putInt("index", index);
        mNameReclinerFragment.setArguments(args);
        return mNameReclinerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReclinerAddress = getArguments().getString("address");
        mReclinerName = getArguments().getString("name");
        mReclinerIndex = getArguments().getInt("index");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_name_recliner, container, false);
        mEditReclinerName = (EditText) view.findViewById(R.id.recliner_name);
        if(mReclinerName != null && mReclinerName.length() > 0)
            mEditReclinerName.setText(mReclinerName);

        Button mUpdateButton = (Button) view.findViewById(R.id.submit_new_name_button);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is built before the length check but only sent for a non-empty name;
                // its key is the address given to newInstance.
                String name = mEditReclinerName.getText().toString();
                final Map.Entry<String, String> device = new AbstractMap.SimpleImmutableEntry<>(mReclinerAddress, name);
                // Only an empty string is rejected; a name made only of spaces passes.
                if (name.length() > 0) {
                    // The dialog is not dismissed here.
                    mListener.onDialogMessage(TAG,device,mReclinerIndex);
                }else {
                    Toast.makeText(parentContext, "You must name your device in-order to save it.", Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the toast shown by the submit button's click handler.
        parentContext = context;
        if (context instanceof OnFragmentDialogListener) {
            mListener = (OnFragmentDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
