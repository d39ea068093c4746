/*
 * Persists saved chairs as one JSON object mapping device address to name, stored as a string
 * under a single key in a private SharedPreferences file. Every add or remove reads the whole map
 * through loadMap, changes it in memory and rewrites all of it through saveMap.
 */
package com.selrolio.chaircontrol.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PreferenceSaver {

    private static final String PREFS_NAME = "DevicePrefs", PREF_KEY = "DeviceList";

    /**
     * The address is the map key, so calling this for an address already stored replaces its name.
     * It always returns true.
     */
    public static boolean addDevice(@NonNull Context context, String name, String address){
        Map<String, String> mDevices = loadMap(context);
        mDevices.put(address, name);
        saveMap(context, mDevices);
        return true;
    }

    /**
     * Returns false, and writes nothing, when the address is not stored.
     */
    public static boolean removeDevice(@NonNull Context context, String address) {
        Map<String, String> mDevices = loadMap(context);
        boolean result = false;

        if (mDevices.containsKey(address)) {
            mDevices.remove(address);
            saveMap(context, mDevices);
            result = true;
        }

        return result;
    }

    // Returns a hashmap containing all data saved from saved chairs
    @NonNull
    public static Map<String,String> loadMap(@NonNull Context context) {
        Map<String,String> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String jsonString;

        if (pSharedPref != null) {
            try {
                // An empty JSON object is the default, so the first run yields an empty map rather
                // than a parse error.
                jsonString = pSharedPref.getString(PREF_KEY, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String k = keysItr.next();
                    // A non-string value throws ClassCastException, which the catch below handles.
                    // Entries read before the failure stay in the returned map.
                    String v = (String) jsonObject.get(k);
                    outputMap.put(k,v);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return outputMap;
    }

    // Takes the hashmap of all saved recliners and saves it
    // Called whenever adding or removing a recliner
    private static void saveMap(@NonNull Context context, Map<String,String> inputMap){
        SharedPreferences pSharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            // The key is cleared and applied first. The new JSON is then put through the same
            // editor and applied again.
            editor.remove(PREF_KEY).apply();
            editor.putString(PREF_KEY, jsonString);
            editor.apply();
        }
    }

}
