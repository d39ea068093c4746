/*
 * Shows up to three cup-holder controls: a cooling toggle, a light level and a custom colour
 * picker. Each control appears only after onCharacteristicDiscovery reports it as available.
 * onCreate loads the saved cooling and light state, and onCreateView sizes the controls from the
 * screen. setFunctions then wires each revealed control, so a tap updates the local state, swaps
 * the icon and forwards the new value to the host through OnFragmentInteractionListener.
 * onActivityMessage applies values the host reports back to the same fields and icons, and
 * onDetach saves the cooling and light state to private preferences.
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

public class CupHolderFragment extends Fragment {
    private static final String TAG = CupHolderFragment.class.getSimpleName();
    private static final String PREFS_NAME = "CupHolderPrefs";

    private static final String SERVICE_CUPHOLDER_COOL = "CUP_HOLDER_COOL_CHAR";
    private static final String SERVICE_CUPHOLDER_LIGHT = "CUP_HOLDER_LIGHT_CHAR";
    private static final String SERVICE_CUPHOLDER_RGB = "CUP_HOLDER_RGB_CHAR";

    /**
     * Host activity, set in onAttach and cleared in onDetach; the tap handlers and onDetach call
     * it, so they rely on the fragment being attached.
     */
    @Nullable private OnFragmentInteractionListener mListener;

    /**
     * Availability flags filled by onCharacteristicDiscovery: index 0 is cooling, 1 is the light
     * and 2 is the custom colour. Index 2 also makes the light cycle through four levels instead
     * of two.
     */
    private final Boolean[] mOptionsAvailable = {false, false, false};

    private SharedPreferences preferences;
    /**
     * Light level from 0 (off) to 3; any non-zero value shows the lit icon.
     */
    private Integer currentLightIntensity;
    /**
     * Not saved in onDetach, so each onCreate starts again from colorCyan.
     */
    private int customColor;
    private boolean isCoolOn;

    private int cupholder_button_width;
    private int cupholder_button_height;
    private int cupholder_button_font_size;
    /**
     * Side of the square cooling and light buttons, derived in onCreateView from the clamped
     * button width.
     */
    private int ImageButtonWidth;

    private View mMainView;
    private ImageButton mCoolingImage;
    private ImageButton mLightImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        isCoolOn = preferences.getBoolean("isCoolOn", false);
        currentLightIntensity = preferences.getInt("LightIntensity", 0);
        customColor = ResourcesCompat.getColor(getResources(), R.color.colorCyan, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_cup_holder, container, false);
        WindowManager wm = (WindowManager) mMainView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float density = mMainView.getResources().getDisplayMetrics().density;

        // Starts from a quarter of the screen width and an eighth of its height, then clamps the
        // pair to a 3:2 width-to-height ratio. On a 1080x1920 screen this gives 270 by 240; 270 is
        // not above 360, so the height is cut to (int)(270*2/3) = 180.
        cupholder_button_width = (int)(size.x/4.0);
        cupholder_button_height = (int)(size.y/8.0);

        if (cupholder_button_width > (int) (cupholder_button_height * 3.0 / 2.0)) {
            cupholder_button_width = (int) (cupholder_button_height * 3.0 / 2.0);
        } else if (cupholder_button_height > (int) (cupholder_button_width * 2.0 / 3.0)) {
            cupholder_button_height = (int) (cupholder_button_width * 2.0 / 3.0);
        }

        // Converts the width to density-independent units, takes a fifth and adds 3: at 270 px and
        // density 3.0 this is 270/3/5 + 3 = 21 dp, applied to the control labels.
        cupholder_button_font_size = (int)(((double) cupholder_button_width / density / 5.0) + 3.0);
        // With the same 270 px width and density 3.0 this yields (int) 271.37 = 271 px.
        ImageButtonWidth = (int) (0.9327*cupholder_button_width + 2.256*density + 12.77);

        return mMainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context makes attachment fail with a
        // RuntimeException.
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
        // apply updates the preferences in memory at once and writes them to disk in the
        // background; the next onCreate reads these keys back.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isCoolOn", isCoolOn);
        editor.putInt("LightIntensity", currentLightIntensity);
        editor.apply();
        mListener.onFragmentDetach(TAG);
        mListener = null;
    }

    /**
     * Applies a state the host reports for one characteristic; data strings not listed below leave
     * the state unchanged. It draws on mCoolingImage or mLightImage, so it expects
     * onCharacteristicDiscovery to have revealed that control first.
     */
    public void onActivityMessage(@NonNull String data, @NonNull String service) {
        Log.i(TAG, data);
        switch (service) {
            case SERVICE_CUPHOLDER_COOL:
                // "5A" turns cooling on and "5F" turns it off; the icon is replaced only when the
                // state actually changes.
                switch (data) {
                    case "5A":
                        if (!isCoolOn) {
                            mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_on, null));
                            isCoolOn = true;
                        }
                        break;
                    case "5F":
                        if (isCoolOn) {
                            mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_off, null));
                            isCoolOn = false;
                        }
                        break;
                }
                break;
            case SERVICE_CUPHOLDER_LIGHT:
                // Maps the reported code to a level: "55" gives 0, "50" gives 1, "5A" gives 2 and
                // "5F" gives 3.
                switch (data) {
                    case "5A":
                        currentLightIntensity = 2;
                        break;
                    case "5F":
                        currentLightIntensity = 3;
                        break;
                    case "50":
                        currentLightIntensity = 1;
                        break;
                    case "55":
                        currentLightIntensity = 0;
                        break;
                }
                // The icon is redrawn even after an unknown code, so it keeps matching the current
                // level.
                if (currentLightIntensity == 0) {
                    mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_off, null));
                } else {
                    mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_on, null));
                }
        }
    }

    /**
     * Reveals and wires each control whose flag is set. It reads mMainView and the sizes computed
     * in onCreateView, so it must run after the view has been created.
     */
    private void setFunctions() {
        if (mOptionsAvailable[0]) {
            // Making a ViewStub visible inflates its layout, which is why the button is looked up
            // only after this call.
            mMainView.findViewById(R.id.stub_cup_cool).setVisibility(View.VISIBLE);
            mCoolingImage = (ImageButton) mMainView.findViewById(R.id.cooling_icon);
            mCoolingImage.setLayoutParams(new LinearLayout.LayoutParams(ImageButtonWidth, ImageButtonWidth));
            mCoolingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the state locally first, then sends it to the host as a Boolean
                    // tagged with TAG plus "Cool".
                    if (!isCoolOn) {
                        mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_on, null));
                        isCoolOn = true;
                    } else {
                        mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_off, null));
                        isCoolOn = false;
                    }
                    Log.i(TAG, "sending Cool BLE Write");
                    mListener.onFragmentMessage(TAG+"Cool", isCoolOn);
                }
            });
            TextView mcoolLabel = (TextView) mMainView.findViewById(R.id.coolLabel);
            mcoolLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cupholder_button_font_size);
            if (isCoolOn) {
                mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_on, null));
            }
        }

        if (mOptionsAvailable[1]) {
            mMainView.findViewById(R.id.stub_cup_light).setVisibility(View.VISIBLE);
            mLightImage = (ImageButton) mMainView.findViewById(R.id.light_icon);
            mLightImage.setLayoutParams(new LinearLayout.LayoutParams(ImageButtonWidth, ImageButtonWidth));
            mLightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int numberOfStates;
                    // With the colour option present, the light cycles 0, 1, 2, 3, 0; without it,
                    // the light cycles 0, 1, 0. A level of 3 loaded from preferences or from the
                    // host wraps to (3+1)%2 = 0 on a two-state light.
                    if(mOptionsAvailable[2]) {
                        numberOfStates = 4;
                    } else {
                        numberOfStates = 2;
                    }
                    currentLightIntensity = (currentLightIntensity + 1)%numberOfStates;
                    if(currentLightIntensity == 0) {
                        mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_off, null));
                    } else {
                        mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_on, null));
                    }
                    Log.i(TAG, "sending light BLE Write");
                    // Sends the new level to the host as an Integer tagged with TAG plus "Light".
                    mListener.onFragmentMessage(TAG+"Light", currentLightIntensity);
                }
            });
            TextView mlightLabel = (TextView) mMainView.findViewById(R.id.lightLabel);
            mlightLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cupholder_button_font_size);
            // This restores the saved lit state. The off look comes from the layout.
            if (currentLightIntensity > 0) {
                mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_on, null));
            }
        }

        if (mOptionsAvailable[2]) {
            mMainView.findViewById(R.id.stub_cup_custom_color).setVisibility(View.VISIBLE);
            GradientView mTop = (GradientView) mMainView.findViewById(R.id.top);
            GradientView mBottom = (GradientView) mMainView.findViewById(R.id.bottom);
            // Links the top picker to the bottom one; colour changes are then reported through the
            // bottom view's listener.
            mTop.setBrightnessGradientView(mBottom);
            mBottom.setOnColorChangedListener(new GradientView.OnColorChangedListener() {
                @Override
                public void onColorChanged(GradientView view, int color) {
                    customColor = color;
                    Log.i(TAG, "onColorChanged: 0x" + Integer.toHexString(customColor));
                    // Keeps the low 24 RGB bits and sets the top byte to 0x07, so 0xFF00FFFF
                    // becomes 0x0700FFFF. The result goes to the host tagged with TAG plus "RGB".
                    mListener.onFragmentMessage(TAG+"RGB", 0x07000000 | (0x00FFFFFF & customColor));
                }
            });
            mTop.setColor(customColor);
        }
    }

    /**
     * Each key in data is an index into mOptionsAvailable and must be 0, 1 or 2; any other key
     * throws ArrayIndexOutOfBoundsException. Indexes absent from data keep their previous flag.
     */
    public void onCharacteristicDiscovery(@NonNull SparseBooleanArray data) {
        Log.i(TAG, "Cupholder Characteristic call back");
        for(int i = 0; i < data.size(); i++){
            int position = data.keyAt(i);
            mOptionsAvailable[position] = data.valueAt(i);
        }
        setFunctions();
    }
}
