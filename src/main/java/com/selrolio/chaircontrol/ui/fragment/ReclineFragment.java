/*
 * Shows the chair controls as image buttons sized from the screen, turns touches on them into
 * tagged numeric messages for the host activity, and mirrors state reports from the chair by
 * swapping button images. The host must implement OnFragmentInteractionListener; onAttach stores
 * it and every touch goes out through its onFragmentMessage. onCreateView only inflates the layout
 * and computes sizes. The buttons are bound later by setFunctions, which runs from
 * onCharacteristicDiscovery once the host reports which features exist. Incoming updates arrive
 * through onActivityMessage, each with a value and the UUID of the characteristic it came from.
 */
package com.selrolio.chaircontrol.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrolio.chaircontrol.BuildConfig;
import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.data.ReclinerGattAttributes;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentInteractionListener;

public class ReclineFragment extends Fragment implements View.OnTouchListener {
    /**
     * TAG is the simple class name, "ReclineFragment", and it also prefixes every message tag sent
     * to the listener, so renaming the class changes the strings the host receives, e.g.
     * "ReclineFragmentRecline".
     */
    private final static String TAG = ReclineFragment.class.getSimpleName();
    /**
     * Holds the host between onAttach and onDetach; it is null outside that window.
     */
    @Nullable
    private OnFragmentInteractionListener mListener;
    /**
     * Feature flags filled by onCharacteristicDiscovery and indexed by the keys of the reported
     * array. setFunctions reads index 0 as recline, 1 as lumbar, 2 as head rest, 3 as home, 4 as
     * the single set/go memory pair and 5 as the two-slot memory row. All start false, so no
     * control is bound until a report arrives.
     */
    private final boolean[] availableOptions = new boolean[]{false, false, false, false, false, false};
    /**
     * Each stays null until setFunctions binds it under its feature flag; onTouch only receives
     * events from views whose listener was registered there.
     */
    private ImageButton mReclineOpenButton, mReclineCloseButton, mHomeButton,
            mLumbarOpenButton, mLumbarCloseButton, mHeadRestOpenButton, mHeadRestCloseButton,
            mMemoryGoButton, mMemorySetButton, mMemoryOneGoButton, mMemoryOneSetButton,
            mMemoryTwoGoButton, mMemoryTwoSetButton;
    /**
     * density and the sizes below are computed once in onCreateView and reused by setFunctions, so
     * setFunctions must not run before the view is created.
     */
    private float density;
    private int recline_button_width, recline_button_height, ImageButtonWidth, recline_button_font_size;
    /**
     * Root of the inflated layout; setFunctions finds every control and stub inside it.
     */
    private View mMainView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ReclineFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself, then derives all button sizes from the display.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_recline, container, false);

        WindowManager wm = (WindowManager) mMainView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // getSize fills the point with the display width and height in pixels.
        display.getSize(size);

        density = mMainView.getResources().getDisplayMetrics().density;
        // Each dimension is the screen size divided by a build-time multiplier, so both values are
        // in pixels.
        recline_button_width = (int) (size.x / BuildConfig.RECLINE_BUTTON_WIDTH_MULT);
        recline_button_height = (int) (size.y / BuildConfig.RECLINE_BUTTON_HEIGHT_MULT);

        //if width is higher than 16/9,limit it to a 16/9 ratio
        if (recline_button_width > (int) (BuildConfig.RECLINE_BUTTON_WIDTH_NUMERATOR * recline_button_height / BuildConfig.RECLINE_BUTTON_HEIGHT_DENOMINATOR)) {
            recline_button_width = (int) (BuildConfig.RECLINE_BUTTON_WIDTH_NUMERATOR * recline_button_height / BuildConfig.RECLINE_BUTTON_HEIGHT_DENOMINATOR);
        } else if (recline_button_height > (int) (BuildConfig.RECLINE_BUTTON_HEIGHT_DENOMINATOR * recline_button_width / BuildConfig.RECLINE_BUTTON_WIDTH_NUMERATOR)) {
            //if height is higher than 9/16,limit it to a 9/16 ratio
            recline_button_height = (int) (BuildConfig.RECLINE_BUTTON_HEIGHT_DENOMINATOR * recline_button_width / BuildConfig.RECLINE_BUTTON_WIDTH_NUMERATOR);
        }

        // Converts the button width to dp and takes a fifth of it: 300 px at density 2.0 is 150
        // dp, giving a 30 dp font, which setFunctions applies with COMPLEX_UNIT_DIP.
        recline_button_font_size = (int) ((double) recline_button_width / density / 5d);
        // Scales the clamped width, adds a density-dependent term and subtracts a constant, all
        // taken from BuildConfig. setFunctions sizes motor buttons at 0.9 times this value, memory
        // buttons at 0.7 times, and home at HOME_BUTTON_SIZE_MULT times.
        ImageButtonWidth = (int) (BuildConfig.IMAGE_BUTTON_WIDTH_MULT * recline_button_width + density * BuildConfig.IMAGE_BUTTON_DENSITY_MULT - BuildConfig.IMAGE_BUTTON_SUBTRACTOR);


        return mMainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at once with a RuntimeException,
        // rather than later on the first touch.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment no longer refers to the activity it has left.
        mListener = null;
    }

    /**
     * A press swaps in the "on" image and sends a start value; a release or cancel swaps in the
     * "off" image and sends a stop value. The motors send 0 for open, 1 for close and 2 on
     * release. Home sends 0 on press and 1 on release. Memory sends 0 for set and one-set, 1 for
     * go and one-go, 2 for two-set, 3 for two-go, and 4 on any release.
     */
    @Override
    public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
        // The action is compared without masking, so only the plain DOWN, UP and CANCEL values
        // match; moves and other actions fall through and do nothing.
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Log.i(TAG, "handling the touch");
                // The view id, not the field, selects the branch; an id with no case is consumed
                // without a message.
                switch (v.getId()) {
                    case R.id.recline_open_button:
                        mReclineOpenButton.setImageResource(R.drawable.recline_open_on);
                        mListener.onFragmentMessage(TAG + "Recline", 0);
                        break;
                    case R.id.head_rest_open_button:
                        mHeadRestOpenButton.setImageResource(R.drawable.headrest_open_on);
                        mListener.onFragmentMessage(TAG + "HeadRest", 0);
                        break;
                    case R.id.lumbar_open_button:
                        mLumbarOpenButton.setImageResource(R.drawable.lumbar_open_on);
                        mListener.onFragmentMessage(TAG + "Lumbar", 0);
                        break;
                    case R.id.recline_close_button:
                        mReclineCloseButton.setImageResource(R.drawable.recline_close_on);
                        mListener.onFragmentMessage(TAG + "Recline", 1);
                        break;
                    case R.id.head_rest_close_button:
                        mHeadRestCloseButton.setImageResource(R.drawable.headrest_close_on);
                        mListener.onFragmentMessage(TAG + "HeadRest", 1);
                        break;
                    case R.id.lumbar_close_button:
                        mLumbarCloseButton.setImageResource(R.drawable.lumbar_close_on);
                        mListener.onFragmentMessage(TAG + "Lumbar", 1);
                        break;
                    case R.id.button_home_power:
                        mHomeButton.setImageResource(R.drawable.home_button_on);
                        mListener.onFragmentMessage(TAG + "Home", 0);
                        break;
                    case R.id.memory_go_button:
                        // memory_go shows the right-hand recall image and sends 1, the same value
                        // as memory_one_go, so the message alone does not tell these two apart.
                        mMemoryGoButton.setImageResource(R.drawable.rcl_on_right);
                        mListener.onFragmentMessage(TAG + "Memory", 1);
                        break;
                    case R.id.memory_set_button:
                        mMemorySetButton.setImageResource(R.drawable.prog_on_left);
                        mListener.onFragmentMessage(TAG + "Memory", 0);
                        break;
                    // memory_one_set shares both the image and the value 0 with memory_set.
                    case R.id.memory_one_set_button:
                        mMemoryOneSetButton.setImageResource(R.drawable.prog_on_left);
                        mListener.onFragmentMessage(TAG + "Memory", 0);
                        break;
                    case R.id.memory_one_go_button:
                        mMemoryOneGoButton.setImageResource(R.drawable.rcl_on_left);
                        mListener.onFragmentMessage(TAG + "Memory", 1);
                        break;
                    case R.id.memory_two_set_button:
                        mMemoryTwoSetButton.setImageResource(R.drawable.prog_on_right);
                        mListener.onFragmentMessage(TAG + "Memory", 2);
                        break;
                    case R.id.memory_two_go_button:
                        mMemoryTwoGoButton.setImageResource(R.drawable.rcl_on_right);
                        mListener.onFragmentMessage(TAG + "Memory", 3);
                        break;
                }
                break;
            }

            // CANCEL shares the release path, so a gesture taken over by a parent still sends the
            // stop value and restores the off image.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Log.i(TAG, "Touch end");
                switch (v.getId()) {
                    case R.id.recline_open_button:
                        mReclineOpenButton.setImageResource(R.drawable.recline_open_off);
                        // Open and close both send 2 on release, so the host gets the same stop
                        // value whichever direction was held.
                        mListener.onFragmentMessage(TAG + "Recline", 2);
                        break;
                    case R.id.head_rest_open_button:
                        mHeadRestOpenButton.setImageResource(R.drawable.headrest_open_off);
                        mListener.onFragmentMessage(TAG + "HeadRest", 2);
                        break;
                    case R.id.lumbar_open_button:
                        mLumbarOpenButton.setImageResource(R.drawable.lumbar_open_off);
                        mListener.onFragmentMessage(TAG + "Lumbar", 2);
                        break;
                    case R.id.recline_close_button:
                        mReclineCloseButton.setImageResource(R.drawable.recline_close_off);
                        mListener.onFragmentMessage(TAG + "Recline", 2);

                        break;
                    case R.id.head_rest_close_button:
                        mHeadRestCloseButton.setImageResource(R.drawable.headrest_close_off);
                        mListener.onFragmentMessage(TAG + "HeadRest", 2);
                        break;
                    case R.id.lumbar_close_button:
                        mLumbarCloseButton.setImageResource(R.drawable.lumbar_close_off);
                        mListener.onFragmentMessage(TAG + "Lumbar", 2);
                        break;
                    case R.id.button_home_power:
                        mHomeButton.setImageResource(R.drawable.home_button_off);
                        // Home sends 1 on release, unlike the motors, which send 2, and the memory
                        // buttons, which send 4.
                        mListener.onFragmentMessage(TAG + "Home", 1);
                        break;
                    case R.id.memory_go_button:
                        mMemoryGoButton.setImageResource(R.drawable.rcl_off_right);
                        // Every memory button sends 4 on release, whichever one was pressed.
                        mListener.onFragmentMessage(TAG + "Memory", 4);
                        break;
                    case R.id.memory_set_button:
                        mMemorySetButton.setImageResource(R.drawable.prog_off_left);
                        mListener.onFragmentMessage(TAG + "Memory", 4);
                        break;
                    case R.id.memory_one_set_button:
                        mMemoryOneSetButton.setImageResource(R.drawable.prog_off_left);
                        mListener.onFragmentMessage(TAG + "Memory", 4);
                        break;
                    case R.id.memory_one_go_button:
                        mMemoryOneGoButton.setImageResource(R.drawable.rcl_off_left);
                        mListener.onFragmentMessage(TAG + "Memory", 4);
                        break;
                    case R.id.memory_two_set_button:
                        mMemoryTwoSetButton.setImageResource(R.drawable.prog_off_right);
                        mListener.onFragmentMessage(TAG + "Memory", 4);
                        break;
                    case R.id.memory_two_go_button:
                        mMemoryTwoGoButton.setImageResource(R.drawable.rcl_off_right);
                        mListener.onFragmentMessage(TAG + "Memory", 4);
                        break;
                }
                break;
            }
        }

        // Returning true consumes every event on these buttons, so the view keeps receiving the
        // rest of the gesture and its own click and pressed-state handling does not run.
        return true;
    }

    /**
     * Compares the incoming uuid against six characteristic UUIDs in order, and only the first
     * match is handled. Within that group the input string is mapped to an index, and the index
     * then picks the images; an input outside the listed strings leaves the index at -1 and
     * changes nothing.
     */
    public void onActivityMessage(@NonNull String input, @NonNull String uuid) {
        Log.i(TAG, input);

        // The name lookups run on every call, so each message repeats all six searches.
        String reclineUuid = ReclinerGattAttributes.lookupByName("POWER_RECLINE_CHAR");
        String headRestUuid = ReclinerGattAttributes.lookupByName("HEAD_REST_CHAR");
        String lumbarUuid = ReclinerGattAttributes.lookupByName("LUMBAR_CHAR");
        String homeUuid = ReclinerGattAttributes.lookupByName("RECLINE_HOME_CHAR");
        String multipleMemoryUuid = ReclinerGattAttributes.lookupByName("RECLINE_MULTIPLE_MEMORY_CHAR");
        String singleMemoryUuid = ReclinerGattAttributes.lookupByName("RECLINE_SINGLE_MEMORY_CHAR");

        // Starting at -1 sends any unmatched input to the default branches below.
        int which = -1;
        if (uuid.equals(reclineUuid)) {
            switch (input) {
                case "20":
                    which = 0;
                    break;
                case "25":
                    which = 1;
                    break;
                case "2A":
                    which = 2;
                    break;
            }

            switch (which) {
                case 0:
                    mReclineOpenButton.setImageResource(R.drawable.recline_open_on);
                    break;
                case 1:
                    mReclineCloseButton.setImageResource(R.drawable.recline_close_on);
                    break;
                // Index 2 turns off both directions at once, since one report covers the pair.
                case 2:
                    mReclineOpenButton.setImageResource(R.drawable.recline_open_off);
                    mReclineCloseButton.setImageResource(R.drawable.recline_close_off);
                    break;
                default:
                    break;
            }
        } else if (uuid.equals(headRestUuid)) {
            switch (input) {
                case "20":
                    which = 0;
                    break;
                case "25":
                    which = 1;
                    break;
                case "2A":
                    which = 2;
                    break;
            }

            switch (which) {
                case 0:
                    mHeadRestOpenButton.setImageResource(R.drawable.headrest_open_on);

                    break;
                case 1:
                    mHeadRestCloseButton.setImageResource(R.drawable.headrest_close_on);
                    break;
                case 2:
                    mHeadRestOpenButton.setImageResource(R.drawable.headrest_open_off);
                    mHeadRestCloseButton.setImageResource(R.drawable.headrest_close_off);
                    break;
                default:
                    break;
            }
        } else if (uuid.equals(lumbarUuid)) {
            switch (input) {
                case "20":
                    which = 0;
                    break;
                case "25":
                    which = 1;
                    break;
                case "2A":
                    which = 2;
                    break;
            }

            switch (which) {
                case 0:
                    mLumbarOpenButton.setImageResource(R.drawable.lumbar_open_on);
                    break;
                case 1:
                    mLumbarCloseButton.setImageResource(R.drawable.lumbar_close_on);
                    break;
                case 2:
                    mLumbarOpenButton.setImageResource(R.drawable.lumbar_open_off);
                    mLumbarCloseButton.setImageResource(R.drawable.lumbar_close_off);
                    break;
                default:
                    break;
            }
        } else if (uuid.equals(homeUuid)) {
            // The home group maps only two inputs; any other value leaves the image as it is.
            switch (input) {
                case "20":
                    which = 0;
                    break;
                case "25":
                    which = 1;
                    break;
            }
            switch (which) {
                case 0:
                    mHomeButton.setImageResource(R.drawable.home_button_on);
                    break;
                case 1:
                    mHomeButton.setImageResource(R.drawable.home_button_off);
                    break;
                default:
                    break;
            }
        } else if (uuid.equals(multipleMemoryUuid)) {
            switch (input) {
                case "20":
                    which = 0;
                    break;
                case "25":
                    which = 1;
                    break;
                case "2A":
                    which = 2;
                    break;
                case "2F":
                    which = 3;
                    break;
                case "30":
                    which = 4;
                    break;
            }

            // Indices 0 to 3 each light one memory button without clearing the others; only index
            // 4 turns all four off.
            switch (which) {
                case 0:
                    mMemoryOneSetButton.setImageResource(R.drawable.prog_on_left);
                    break;
                case 1:
                    mMemoryOneGoButton.setImageResource(R.drawable.rcl_on_left);
                    break;
                case 2:
                    mMemoryTwoSetButton.setImageResource(R.drawable.prog_on_right);
                    break;
                case 3:
                    mMemoryTwoGoButton.setImageResource(R.drawable.rcl_on_right);
                    break;
                case 4:
                    //Clear everything
                    mMemoryOneGoButton.setImageResource(R.drawable.rcl_off_left);
                    mMemoryOneSetButton.setImageResource(R.drawable.prog_off_left);
                    mMemoryTwoGoButton.setImageResource(R.drawable.rcl_off_right);
                    mMemoryTwoSetButton.setImageResource(R.drawable.prog_off_right);
                    break;
                default:
                    break;
            }
        } else if (uuid.equals(singleMemoryUuid)) {

            switch (input) {
                case "20":
                    which = 0;
                    break;
                case "25":
                    which = 1;
                    break;
                case "30":
                    which = 2;
                    break;
                default:
                    which = -1;
                    break;
            }

            // Unlike the other groups, this one swaps backgrounds rather than image resources,
            // marking set or go as pressed and the other as normal; index 2 returns both to
            // normal. The null theme argument loads the drawable without applying theme
            // attributes.
            switch (which) {
                case 0:
                    mMemoryGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mMemorySetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                case 1:
                    mMemoryGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mMemorySetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    break;
                case 2:
                    mMemoryGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mMemorySetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reveals and binds the controls for each flag that is set, sizes them from the values
     * computed in onCreateView and registers this fragment as their touch listener. It only ever
     * makes groups visible, so a flag that later turns false does not hide a group already shown.
     */
    private void setFunctions() {

        if (availableOptions[0]) {
            mMainView.findViewById(R.id.stub_motor_recline).setVisibility(View.VISIBLE);
            TextView mReclineButtonText = (TextView) mMainView.findViewById(R.id.button_recline_text);
            mReclineButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mReclineOpenButton = (ImageButton) mMainView.findViewById(R.id.recline_open_button);
            // Each motor button is square at 90% of ImageButtonWidth; a width of 200 px gives a
            // 180 by 180 button.
            mReclineOpenButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.9d * ImageButtonWidth), (int) (0.9d * ImageButtonWidth)));
            mReclineOpenButton.setOnTouchListener(this);
            mReclineCloseButton = (ImageButton) mMainView.findViewById(R.id.recline_close_button);
            mReclineCloseButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.9d * ImageButtonWidth), (int) (0.9d * ImageButtonWidth)));
            mReclineCloseButton.setOnTouchListener(this);
        }

        if (availableOptions[1]) {
            // When lumbar is present, its placeholder is removed and the real controls are shown.
            mMainView.findViewById(R.id.missing_motor_lumbar).setVisibility(View.GONE);
            mMainView.findViewById(R.id.stub_motor_lumbar).setVisibility(View.VISIBLE);
            TextView mLumbarButtonText = (TextView) mMainView.findViewById(R.id.button_lumbar_text);
            mLumbarButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mLumbarOpenButton = (ImageButton) mMainView.findViewById(R.id.lumbar_open_button);
            mLumbarOpenButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.9d * ImageButtonWidth), (int) (0.9d * ImageButtonWidth)));
            mLumbarOpenButton.setOnTouchListener(this);
            mLumbarCloseButton = (ImageButton) mMainView.findViewById(R.id.lumbar_close_button);
            mLumbarCloseButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.9d * ImageButtonWidth), (int) (0.9d * ImageButtonWidth)));
            mLumbarCloseButton.setOnTouchListener(this);
        } else if (availableOptions[2]) {
            int width = (int) (BuildConfig.MISSING_BUTTON_WIDTH_MULT * recline_button_width + density * BuildConfig.MISSING_BUTTON_DENSITY_MULT - BuildConfig.MISSING_BUTTON_SUBTRACTOR);
            mMainView.findViewById(R.id.missing_motor_lumbar).setLayoutParams(new LinearLayout.LayoutParams(width, recline_button_height));
        }

        if (availableOptions[2]) {
            mMainView.findViewById(R.id.stub_motor_headrest).setVisibility(View.VISIBLE);
            TextView mHeadRestButtonText = (TextView) mMainView.findViewById(R.id.button_headrest_text);
            mHeadRestButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mHeadRestOpenButton = (ImageButton) mMainView.findViewById(R.id.head_rest_open_button);
            mHeadRestOpenButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.9d * ImageButtonWidth), (int) (0.9d * ImageButtonWidth)));
            mHeadRestOpenButton.setOnTouchListener(this);
            mHeadRestCloseButton = (ImageButton) mMainView.findViewById(R.id.head_rest_close_button);
            mHeadRestCloseButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.9d * ImageButtonWidth), (int) (0.9d * ImageButtonWidth)));
            mHeadRestCloseButton.setOnTouchListener(this);
        }
        if (availableOptions[3]) {
            // The memory container is made visible by any of flags 3, 4 or 5, so it appears when
            // home or either memory group exists.
            mMainView.findViewById(R.id.memory).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.stub_home_button).setVisibility(View.VISIBLE);
            mHomeButton = (ImageButton) mMainView.findViewById(R.id.button_home_power);
            // Home is sized by HOME_BUTTON_SIZE_MULT from BuildConfig rather than by a fixed
            // fraction.
            mHomeButton.setLayoutParams(new LinearLayout.LayoutParams((int) (BuildConfig.HOME_BUTTON_SIZE_MULT * ImageButtonWidth), (int) (BuildConfig.HOME_BUTTON_SIZE_MULT * ImageButtonWidth)));
            mHomeButton.setOnTouchListener(this);
        }
        if (availableOptions[4]) {
            mMainView.findViewById(R.id.memory).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.stub_memory_set).setVisibility(View.VISIBLE);
            TextView mSetMemoryButtonText = (TextView) mMainView.findViewById(R.id.button_set_memory_text);
            mSetMemoryButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemorySetButton = (ImageButton) mMainView.findViewById(R.id.memory_set_button);
            // Memory buttons use 70% of ImageButtonWidth; 200 px gives 140 by 140.
            mMemorySetButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.7d * ImageButtonWidth), (int) (0.7d * ImageButtonWidth)));
            mMemorySetButton.setOnTouchListener(this);
            mMainView.findViewById(R.id.stub_memory_go).setVisibility(View.VISIBLE);
            TextView mGoMemoryButtonText = (TextView) mMainView.findViewById(R.id.button_go_memory_text);
            mGoMemoryButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemoryGoButton = (ImageButton) mMainView.findViewById(R.id.memory_go_button);
            mMemoryGoButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.7d * ImageButtonWidth), (int) (0.7d * ImageButtonWidth)));
            mMemoryGoButton.setOnTouchListener(this);
        }
        if (availableOptions[5]) {
            mMainView.findViewById(R.id.memory).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.stub_memory_one).setVisibility(View.VISIBLE);
            TextView mMemoryOneButtonText = (TextView) mMainView.findViewById(R.id.button_memory_one_text);
            mMemoryOneButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemoryOneSetButton = (ImageButton) mMainView.findViewById(R.id.memory_one_set_button);
            mMemoryOneSetButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.7d * ImageButtonWidth), (int) (0.7d * ImageButtonWidth)));
            mMemoryOneSetButton.setOnTouchListener(this);
            mMemoryOneGoButton = (ImageButton) mMainView.findViewById(R.id.memory_one_go_button);
            mMemoryOneGoButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.7d * ImageButtonWidth), (int) (0.7d * ImageButtonWidth)));
            mMemoryOneGoButton.setOnTouchListener(this);
            mMainView.findViewById(R.id.stub_memory_two).setVisibility(View.VISIBLE);
            TextView mMemoryTwoButtonText = (TextView) mMainView.findViewById(R.id.button_memory_two_text);
            mMemoryTwoButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemoryTwoSetButton = (ImageButton) mMainView.findViewById(R.id.memory_two_set_button);
            mMemoryTwoSetButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.7d * ImageButtonWidth), (int) (0.7d * ImageButtonWidth)));
            mMemoryTwoSetButton.setOnTouchListener(this);
            mMemoryTwoGoButton = (ImageButton) mMainView.findViewById(R.id.memory_two_go_button);
            mMemoryTwoGoButton.setLayoutParams(new LinearLayout.LayoutParams((int) (0.7d * ImageButtonWidth), (int) (0.7d * ImageButtonWidth)));
            mMemoryTwoGoButton.setOnTouchListener(this);
        }

    }

    /**
     * Copies each reported key and value into availableOptions, then rebuilds the controls. Keys
     * must lie in 0 to 5, or the array write throws ArrayIndexOutOfBoundsException, and keys
     * missing from the report keep their previous flag. This must run after onCreateView, because
     * setFunctions works on mMainView.
     */
    public void onCharacteristicDiscovery(@NonNull SparseBooleanArray data) {
        Log.i(TAG, "Characteristic call back" + data.size());
        for (int t = 0; t < data.size(); t++) {
            int key = data.keyAt(t);
            availableOptions[key] = data.get(key);
            Log.d(TAG, "Service Values:" + key + ": " + data.get(key));
        }
        setFunctions();
    }


    /**
     * Pairs a tag string with an int, the same two values that onFragmentMessage takes.
     */
    class command {
        String tag;
        int data;

        command(String tag, int data) {
            this.tag = tag;
            this.data = data;
        }
    }
}
