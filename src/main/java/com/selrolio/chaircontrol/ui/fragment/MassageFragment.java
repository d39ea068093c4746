/*
 * Drives the massage panel of a recliner: onCreate restores the last intensity and mode indices
 * from shared preferences, onCreateView sizes the power button from the screen, and onDetach saves
 * both indices back. Button clicks and messages from the host activity both update powerOn,
 * currentIntensity and currentFunction, then call setButtons to redraw; only clicks forward the
 * new value to the listener. The mode and intensity groups stay unbound until
 * onCharacteristicDiscovery marks them available and calls setFunctions, and setButtons draws only
 * the groups marked available.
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
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentInteractionListener;

/**
 * a fragment that controls the massage functions of a recliner.
 * simple fragment interface handles message passing to main activity.
 */
public class MassageFragment extends Fragment implements View.OnClickListener {
    /**
     * Besides logging, this name identifies the fragment to the listener: onDetach passes it
     * alone, and onClick appends "Intensity" or "Mode" to it to form the message key.
     */
    private static final String TAG = MassageFragment.class.getSimpleName();

    /**
     * Only the ordinals are used. They are held in currentIntensity, saved to preferences and sent
     * to the listener, so reordering the constants changes both the values sent and the values
     * read back.
     */
    private enum INTENSITY {OFF,LOW,MEDIUM,HIGH}
    /**
     * PULSE has ordinal 0, so with no saved mode, pulse is shown as selected once power is on and
     * the mode group is available.
     */
    private enum FUNCTION {PULSE,WAVE,STEADY}
    /**
     * The same preference file is read in onCreate and written in onDetach, under the keys
     * "intensity" and "mode".
     */
    private static final String PREFS_NAME = "MassagePrefs";

    @Nullable
    private OnFragmentInteractionListener mListener;
    private View mMainView;

    /**
     * Not saved to preferences, so every new instance starts with power shown off, even when a
     * non-zero intensity was restored.
     */
    @NonNull
    private Boolean powerOn = false;
    /**
     * Both hold enum ordinals; setButtons uses them as indexes into values(), so they must stay
     * within each enum's range.
     */
    private Integer currentIntensity = 0,currentFunction = 0;
    /**
     * Computed in onCreateView and reused by setFunctions, so setFunctions has to run after the
     * view exists.
     */
    private int massage_button_height, massage_button_width, massage_button_font_size;
    private LinearLayout mWaveButton, mPulseButton, mSteadyButton;//Functions
    private LinearLayout mHighButton, mMedButton, mLowButton;
    private ImageButton mPowerButton;
    private SharedPreferences preferences;
    /**
     * Both slots start false, so only the power button is bound and drawn until
     * onCharacteristicDiscovery fills them.
     */
    private final boolean[] mOptionsAvailable = {false,false};


    /**
     * retrieve SavedPreferences data
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE. getActivity() is only usable here because onAttach has
        // already run.
        preferences = getActivity().getSharedPreferences(PREFS_NAME, 0);
        // Missing keys default to 0, which is OFF for intensity and PULSE for mode.
        currentIntensity = preferences.getInt("intensity", 0);
        currentFunction = preferences.getInt("mode",0);
    }

    /**
     * initiate UI objects with "fragment_massage" layout XML file, & set inner layout params.
     * @param inflater the LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container this fragment's parent view that the fragment's UI should be attached to
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_massage, container, false);
        // The full display size in pixels drives every button dimension below.
        WindowManager wm = (WindowManager) mMainView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int powerButtonWidth;
        float scale = mMainView.getResources().getDisplayMetrics().density;
        // Start from a quarter of the width and an eighth of the height, then clamp to a 3:2
        // width-to-height ratio. Example: on 1080x1920 this gives 270x240; 270 is not over 360,
        // but 240 exceeds 180, so the height becomes 180.
        massage_button_width = (int)( (double)size.x /4);
        massage_button_height = (int)( (double)size.y /8);

        //check if button size is ok with screen size
        if(massage_button_width > (int)( (double)massage_button_height * 3 / 2)){
            massage_button_width = (int)( (double)massage_button_height * 3 / 2);
        }
        else if(massage_button_height > (int)( (double)massage_button_width * 2 / 3 ) ){
            massage_button_height = (int)( (double)massage_button_width * 2 / 3 );
        }
        // The font size is in dp: the width converted from pixels to dp, divided by 5, plus 3. A
        // width of 270 at density 3.0 gives 90 / 5 + 3 = 21.
        massage_button_font_size = (int)((double)massage_button_width / scale / 5.0 + 3.0);

        // For width 270 and density 3.0 this is 263.28 + 52.79 + 9.58 = 325.65, truncated to 325
        // px. That value is used for both sides, so the button is square.
        powerButtonWidth = (int)( ( 0.9751 * massage_button_width) + (17.598 * scale) + 9.58);

        mPowerButton = (ImageButton) mMainView.findViewById(R.id.massage_power_button);
        mPowerButton.setLayoutParams(new LinearLayout.LayoutParams(powerButtonWidth,powerButtonWidth));
        mPowerButton.setOnClickListener(this);

        return mMainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here, at attach time, instead of on
        // the first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * save preferences and detach listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Saves the indices last chosen by the user or last reported by the activity. apply()
        // writes asynchronously.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("intensity",currentIntensity);
        editor.putInt("mode",currentFunction);
        editor.apply();
        // The listener is told which fragment left, keyed by TAG, before the reference is dropped.
        mListener.onFragmentDetach(TAG);
        mListener = null;
    }

    /**
     * set UI elements and preferences based on button clicked
     * and send parent activity message with LE data if necessary
     * @param view
     */
    @Override
    public void onClick(@NonNull View view) {
        switch (view.getId()){
            case R.id.massage_power_button:
                // Power toggles between OFF and HIGH. Turning it on always jumps to HIGH, not to a
                // previously chosen level.
                if (powerOn) {
                    powerOn = false;
                    currentIntensity = INTENSITY.OFF.ordinal();
                } else  {
                    powerOn = true;
                    currentIntensity = INTENSITY.HIGH.ordinal();
                }
                setButtons();
                // Intensity messages carry the ordinal, from 0 (off) through 3 (high).
                mListener.onFragmentMessage(TAG+"Intensity",currentIntensity);
                break;
            // Choosing any level also switches power on, so the power icon follows in setButtons.
            case R.id.button_massage_high:
                powerOn = true;
                currentIntensity = INTENSITY.HIGH.ordinal();
                setButtons();
                mListener.onFragmentMessage(TAG+"Intensity",currentIntensity);
                break;
            case R.id.button_massage_medium:
                powerOn = true;
                currentIntensity = INTENSITY.MEDIUM.ordinal();
                setButtons();
                mListener.onFragmentMessage(TAG+"Intensity",currentIntensity);
                break;
            case R.id.button_massage_low:
                powerOn = true;
                currentIntensity = INTENSITY.LOW.ordinal();
                setButtons();
                mListener.onFragmentMessage(TAG+"Intensity",currentIntensity);
                break;
            // Mode clicks are ignored while power is off: there is no state change, redraw or
            // message.
            case R.id.button_massage_pulse:
                if (powerOn) {
                    currentFunction = FUNCTION.PULSE.ordinal();
                    setButtons();
                    mListener.onFragmentMessage(TAG+"Mode",currentFunction);
                }
                break;
            case R.id.button_massage_wave:
                if (powerOn) {
                    currentFunction = FUNCTION.WAVE.ordinal();
                    setButtons();
                    mListener.onFragmentMessage(TAG+"Mode",currentFunction);
                }
                break;
            case R.id.button_massage_steady:
                if (powerOn) {
                    currentFunction = FUNCTION.STEADY.ordinal();
                    setButtons();
                    mListener.onFragmentMessage(TAG+"Mode",currentFunction);
                }
                break;
        }
    }

    /**
     * set button backgrounds based on current state values
     */
    private void setButtons() {
        // Each redraw sets all three backgrounds of a group, with the chosen button pressed and
        // the others normal, so an earlier highlight is always cleared.
        if (powerOn) {

            mPowerButton.setImageResource(R.drawable.power_button_on);

            // Only the groups that setFunctions bound are drawn.
            // values()[index] throws if a stored or received index is outside the enum. Intensity
            // OFF (0) matches no case here, so that group keeps its previous backgrounds.
            if (mOptionsAvailable[0]) {
                switch (FUNCTION.values()[currentFunction]) {
                    case WAVE:
                        mWaveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mPulseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mSteadyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                    case PULSE:
                        mPulseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mWaveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mSteadyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                    case STEADY:
                        mSteadyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mPulseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mWaveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                }
            }

            if (mOptionsAvailable[1]) {
                switch (INTENSITY.values()[currentIntensity]) {
                    case HIGH:
                        mHighButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mMedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mLowButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                    case MEDIUM:
                        mMedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mHighButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mLowButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                    case LOW:
                        mLowButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mHighButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mMedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                }
            }
        } else {
            // With power off, the bound groups are all drawn unselected. currentFunction keeps its
            // value, and that mode shows again when power returns.
            mPowerButton.setImageResource(R.drawable.power_button_off);
            if (mOptionsAvailable[0]) {
                mWaveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mPulseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mSteadyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
            }

            if (mOptionsAvailable[1]) {
                mHighButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mMedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mLowButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
            }
        }
    }

    /**
     * parse message sent from parent activity
     * and set UI elements and preferences accordingly
     * @param data string value represent processed LE output
     */
    public void onActivityMessage(@NonNull String data){
        // Each recognized code sets state and redraws. Unlike onClick, nothing is sent to the
        // listener here. Unrecognized strings are only logged.
        Log.i(TAG, data);
        switch (data){
            // Four codes set the intensity level and the power flag together; the other three
            // change only the mode.
            case "3A":
                powerOn = true;
                currentIntensity = INTENSITY.LOW.ordinal();
                setButtons();
                break;
            case "38":
                powerOn = true;
                currentIntensity = INTENSITY.MEDIUM.ordinal();
                setButtons();
                break;
            case "36":
                powerOn = true;
                currentIntensity = INTENSITY.HIGH.ordinal();
                setButtons();
                break;
            case "3C":
                powerOn = false;
                currentIntensity = INTENSITY.OFF.ordinal();
                setButtons();
                break;
            // Mode codes apply even while power is off, unlike mode clicks; the change becomes
            // visible once power is on.
            case "30":
                currentFunction = FUNCTION.WAVE.ordinal();
                setButtons();
                break;
            case "32":
                currentFunction = FUNCTION.STEADY.ordinal();
                setButtons();
                break;
            case "34":
                currentFunction = FUNCTION.PULSE.ordinal();
                setButtons();
                break;
            default:
                break;
        }
    }

    /**
     * Slot 0 of mOptionsAvailable controls the mode group (steady, wave, pulse). Slot 1 controls
     * the intensity group. Views are only looked up, sized and given click handling here, for
     * groups marked available, and setButtons draws only those groups.
     */
    private void setFunctions(){
        // Reads mMainView and the sizes computed in onCreateView, so it must run after the view is
        // created.
        if(mOptionsAvailable[0]){
            TextView mModeLabelText = (TextView)mMainView.findViewById(R.id.label_massage_mode);
            mModeLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mSteadyButton = (LinearLayout)mMainView.findViewById(R.id.button_massage_steady);
            // These are minimum sizes, so content or layout can still make a button larger.
            mSteadyButton.setMinimumWidth(massage_button_width);
            mSteadyButton.setMinimumHeight(massage_button_height);
            mSteadyButton.setOnClickListener(this);
            TextView mSteadyButtonText = (TextView)mMainView.findViewById(R.id.button_massage_steady_text);
            mSteadyButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mWaveButton = (LinearLayout)mMainView.findViewById(R.id.button_massage_wave);
            mWaveButton.setMinimumWidth(massage_button_width);
            mWaveButton.setMinimumHeight(massage_button_height);
            mWaveButton.setOnClickListener(this);
            TextView mWaveButtonText = (TextView)mMainView.findViewById(R.id.button_massage_wave_text);
            mWaveButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mPulseButton = (LinearLayout)mMainView.findViewById(R.id.button_massage_pulse);
            mPulseButton.setMinimumWidth(massage_button_width);
            mPulseButton.setMinimumHeight(massage_button_height);
            mPulseButton.setOnClickListener(this);
            TextView mPulseButtonText = (TextView)mMainView.findViewById(R.id.button_massage_pulse_text);
            mPulseButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

        }

        if(mOptionsAvailable[1]){
            TextView mIntensityLabelText = (TextView)mMainView.findViewById(R.id.label_massage_intensity);
            mIntensityLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mHighButton = (LinearLayout)mMainView.findViewById(R.id.button_massage_high);
            mHighButton.setMinimumWidth(massage_button_width);
            mHighButton.setMinimumHeight(massage_button_height);
            mHighButton.setOnClickListener(this);
            TextView mHighButtonText = (TextView)mMainView.findViewById(R.id.button_massage_high_text);
            mHighButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mMedButton = (LinearLayout)mMainView.findViewById(R.id.button_massage_medium);
            mMedButton.setMinimumWidth(massage_button_width);
            mMedButton.setMinimumHeight(massage_button_height);
            mMedButton.setOnClickListener(this);
            TextView mMedButtonText = (TextView)mMainView.findViewById(R.id.button_massage_medium_text);
            mMedButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mLowButton = (LinearLayout)mMainView.findViewById(R.id.button_massage_low);
            mLowButton.setMinimumWidth(massage_button_width);
            mLowButton.setMinimumHeight(massage_button_height);
            mLowButton.setOnClickListener(this);
            TextView mLowButtonText = (TextView)mMainView.findViewById(R.id.button_massage_low_text);
            mLowButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

        }
    }

    /**
     * receive which massage options the recliner offers
     * @param data availability of each massage option, keyed by option position
     */
    public void onCharacteristicDiscovery(@NonNull SparseBooleanArray data){
        Log.i(TAG, "Massage Characteristic call back");
        int position;
        // Each key is used directly as an index into the two-slot array. A slot whose key is
        // absent from data keeps its earlier value.
        for (int i=0;i<data.size();i++){
            position = data.keyAt(i);
            mOptionsAvailable[position] = data.valueAt(i);
        }
        // Binds the groups now marked available but does not redraw them. Their backgrounds stay
        // as laid out until the next setButtons call.
        setFunctions();
    }
}
