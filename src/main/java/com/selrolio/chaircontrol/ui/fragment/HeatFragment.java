/*
 * Shows a power button and low, medium and high heat buttons, all sized from the screen in
 * onCreateView and all handled by this fragment's onClick. A tap sets powerOn and
 * currentHeatLevel, highlights the matching button through setButtons and sends the level to the
 * host. onActivityMessage applies a level the host reports in the same way but sends nothing back.
 * The level is saved to private preferences on detach and loaded in onCreate, while powerOn always
 * starts false. Highlights are drawn only by setButtons, which runs after a tap or an incoming
 * message.
 */
package com.selrolio.chaircontrol.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrolio.chaircontrol.BuildConfig;
import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentInteractionListener;

public class HeatFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = HeatFragment.class.getSimpleName();
    private static final String PREFS_NAME = "HeatPrefs";

    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick and onDetach call it, so
     * they rely on the fragment being attached.
     */
    @Nullable private OnFragmentInteractionListener mListener;

    private SharedPreferences preferences;
    private LinearLayout mHeatPowerButton;
    private View mLowHeatButton;
    private View mMediumHeatButton;
    private View mHighHeatButton;
    /**
     * Not saved, so every new instance starts with power off, whatever level was stored.
     */
    @NonNull private Boolean powerOn = false;
    /**
     * Heat level from 0 to 3. It is both the value sent to the host and the index into HeatLevel.
     */
    private Integer currentHeatLevel = 0;

    /**
     * Order matters: setButtons picks a constant by position, so level 0 is OFF, 1 is LOW, 2 is
     * MEDIUM and 3 is HIGH.
     */
    private enum HeatLevel {
        OFF, LOW, MEDIUM, HIGH
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // Only the level is restored; the buttons keep their layout backgrounds until setButtons
        // first runs.
        currentHeatLevel = preferences.getInt("HeatLevel", 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_heat, container, false);
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float density = view.getResources().getDisplayMetrics().density;

        // Screen width and height are divided by build-time factors, then clamped to a 3:2
        // width-to-height ratio. For example, if the factors give 300 by 150, the width exceeds
        // (int)(150*1.5) = 225 and is cut to 225.
        int heat_button_width = (int)(size.x/BuildConfig.HEAT_BUTTON_WIDTH_MULT);
        int heat_button_height = (int)(size.y/BuildConfig.HEAT_BUTTON_HEIGHT_MULT);
        if (heat_button_width > (int) (heat_button_height * 3.0 / 2.0)) {
            heat_button_width = (int) (heat_button_height * 3.0 / 2.0);
        } else if (heat_button_height > (int) (heat_button_width * 2.0 / 3.0)) {
            heat_button_height = (int) (heat_button_width * 2.0 / 3.0);
        }
        // A fifth of the width in dp, plus 3: 225 px at density 1.5 gives (int)(225/1.5/5 + 3) =
        // 33 dp.
        int heat_button_font_size = (int)(((double) heat_button_width / density / 5.0) + 3.0);
        mHeatPowerButton = (LinearLayout) view.findViewById(R.id.button_heat_power);
        // These are minimums, so a button can still grow if its content needs more room.
        mHeatPowerButton.setMinimumWidth(heat_button_width);
        mHeatPowerButton.setMinimumHeight(heat_button_height);
        mHeatPowerButton.setOnClickListener(this);

        TextView mHeatPowerButtonText = (TextView) view.findViewById(R.id.button_heat_off_text);
        mHeatPowerButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, heat_button_font_size);

        // Each level button comes from a ViewStub inflated right away, so all three level buttons
        // exist as soon as the view does.
        mHighHeatButton = ((ViewStub) view.findViewById(R.id.stub_heat_high)).inflate();
        mHighHeatButton.setMinimumWidth(heat_button_width);
        mHighHeatButton.setMinimumHeight(heat_button_height);
        mHighHeatButton.setOnClickListener(this);

        TextView mHighHeatButtonText = (TextView) view.findViewById(R.id.button_heat_high_text);
        mHighHeatButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, heat_button_font_size);

        mMediumHeatButton = ((ViewStub) view.findViewById(R.id.stub_heat_medium)).inflate();
        mMediumHeatButton.setMinimumWidth(heat_button_width);
        mMediumHeatButton.setMinimumHeight(heat_button_height);
        mMediumHeatButton.setOnClickListener(this);

        TextView mMediumHeatButtonText = (TextView) view.findViewById(R.id.button_heat_medium_text);
        mMediumHeatButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, heat_button_font_size);

        mLowHeatButton = ((ViewStub) view.findViewById(R.id.stub_heat_low)).inflate();
        mLowHeatButton.setMinimumWidth(heat_button_width);
        mLowHeatButton.setMinimumHeight(heat_button_height);
        mLowHeatButton.setOnClickListener(this);

        TextView mLowHeatButtonText = (TextView) view.findViewById(R.id.button_heat_low_text);
        mLowHeatButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, heat_button_font_size);

        return view;
    }

    /**
     * The host must implement OnFragmentInteractionListener; otherwise attaching throws a
     * RuntimeException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Saves only the level; powerOn is not written.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("HeatLevel", currentHeatLevel);
        editor.apply();
        mListener.onFragmentDetach(TAG);
        mListener = null;
    }

    @Override
    public void onClick(@NonNull View view) {
        // One handler serves all four buttons and dispatches on the id of the tapped view.
        switch (view.getId()) {
            case R.id.button_heat_power:
                // The power button only switches power off. When power is already off, the level
                // keeps its value and is redrawn and resent unchanged.
                if (powerOn) {
                    powerOn = false;
                    currentHeatLevel = 0;
                }
                setButtons();
                break;
            // Both the button id and its stub id are matched, so the tap is handled whichever id
            // the inflated view carries.
            case R.id.button_heat_low:
            case R.id.stub_heat_low:
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 1;
                setButtons();
                break;
            case R.id.button_heat_medium:
            case R.id.stub_heat_medium:
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 2;
                setButtons();
                break;
            case R.id.button_heat_high:
            case R.id.stub_heat_high:
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 3;
                setButtons();
                break;
        }
        // Sent after every tap, including the power button, as an Integer tagged with TAG plus
        // "Intensity".
        mListener.onFragmentMessage(TAG+"Intensity", currentHeatLevel);
    }

    private void setButtons() {
        // currentHeatLevel must be 0 to 3; any other value makes the values() lookup throw
        // ArrayIndexOutOfBoundsException.
        HeatLevel whichIntensity = HeatLevel.values()[currentHeatLevel];
        switch (whichIntensity) {
            // Each case marks exactly one button as pressed and resets the other three to normal,
            // so only one button looks selected at a time.
            case OFF:
                mHeatPowerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                         R.drawable.button_pressed, null));
                mHighHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                        R.drawable.button_normal, null));
                mMediumHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                          R.drawable.button_normal, null));
                mLowHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                       R.drawable.button_normal, null));
                break;
            case HIGH:
                mHighHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                        R.drawable.button_pressed, null));
                mMediumHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                          R.drawable.button_normal, null));
                mLowHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                       R.drawable.button_normal, null));
                mHeatPowerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                         R.drawable.button_normal, null));
                break;
            case MEDIUM:
                mMediumHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                          R.drawable.button_pressed, null));
                mHighHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                        R.drawable.button_normal, null));
                mLowHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                       R.drawable.button_normal, null));
                mHeatPowerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                         R.drawable.button_normal, null));
                break;
            case LOW:
                mLowHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                       R.drawable.button_pressed, null));
                mHighHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                        R.drawable.button_normal, null));
                mMediumHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                          R.drawable.button_normal, null));
                mHeatPowerButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                                                                         R.drawable.button_normal, null));
                break;
        }
    }

    /**
     * Applies a level the host reports: "49" switches power off with level 0, "46" gives 1, "43"
     * gives 2 and "40" gives 3; other strings are ignored. Unlike onClick, it sends no message, so
     * a reported state is not echoed back to the host.
     */
    public void onActivityMessage(@NonNull String data) {
        switch (data) {
            case "49":
                if (powerOn) {
                    powerOn = false;
                }
                currentHeatLevel = 0;
                setButtons();
                break;
            case "46":
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 1;
                setButtons();
                break;
            case "43":
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 2;
                setButtons();
                break;
            case "40":
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 3;
                setButtons();
                break;
        }
    }
}
