/*
 * Translates between recliner GATT UUID strings and symbolic names using one static map that a
 * static initializer fills once. lookup goes from UUID to name with a caller-supplied fallback,
 * and lookupByName scans the entries in reverse for a name's UUID. Each characteristic UUID shares
 * its service's first group (e34d5ea0 to e34d5ea3) and differs in the second group, which starts
 * at 29a6, while the services all use 29a4.
 */
package com.selrolio.chaircontrol.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Maps the recliner's GATT service and characteristic UUIDs to their names.
 */
public class ReclinerGattAttributes {
    /**
     * Keys are lowercase UUID strings matched by exact string equality, so an uppercase form of
     * the same UUID finds nothing.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();

    static {
        // Services
        attributes.put("e34d5ea0-29a4-11e6-bdf4-0800200c9a66", "POWER_RECLINE_SERVICE");
        attributes.put("e34d5ea1-29a4-11e6-bdf4-0800200c9a66", "HEAT_SERVICE");
        attributes.put("e34d5ea2-29a4-11e6-bdf4-0800200c9a66", "MASSAGE_SERVICE");
        attributes.put("e34d5ea3-29a4-11e6-bdf4-0800200c9a66", "CUP_HOLDER_SERVICE");

        // POWER RECLINE Characteristics
        attributes.put("e34d5ea0-29a6-11e6-bdf4-0800200c9a66", "POWER_RECLINE_CHAR");
        attributes.put("e34d5ea0-29a7-11e6-bdf4-0800200c9a66", "HEAD_REST_CHAR");
        attributes.put("e34d5ea0-29a8-11e6-bdf4-0800200c9a66", "LUMBAR_CHAR");
        attributes.put("e34d5ea0-29a9-11e6-bdf4-0800200c9a66", "RECLINE_HOME_CHAR");
        attributes.put("e34d5ea0-29aa-11e6-bdf4-0800200c9a66", "RECLINE_MULTIPLE_MEMORY_CHAR");
        attributes.put("e34d5ea0-29ab-11e6-bdf4-0800200c9a66", "RECLINE_SINGLE_MEMORY_CHAR");

        // HEAT Characteristics
        attributes.put("e34d5ea1-29a6-11e6-bdf4-0800200c9a66", "HEAT_INTENSITY_CHAR");

        // MASSAGE Characteristics
        attributes.put("e34d5ea2-29a6-11e6-bdf4-0800200c9a66", "MASSAGE_INTENSITY_CHAR");
        attributes.put("e34d5ea2-29a7-11e6-bdf4-0800200c9a66", "MASSAGE_MODE_CHAR");

        // CUP HOLDER Characteristics
        attributes.put("e34d5ea3-29a6-11e6-bdf4-0800200c9a66", "CUP_HOLDER_LIGHT_CHAR");
        attributes.put("e34d5ea3-29a7-11e6-bdf4-0800200c9a66", "CUP_HOLDER_COOL_CHAR");
        attributes.put("e34d5ea3-29a8-11e6-bdf4-0800200c9a66", "CUP_HOLDER_RGB_CHAR");
    }

    /**
     * No null key is stored, so an unknown or null uuid returns defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }

    /**
     * The scan is linear over the 16 entries and stops at the first value equal to name. Every
     * name in the table is distinct, so at most one key can match, and an unknown or null name
     * returns null.
     */
    public static String lookupByName(String name) {
        String uuid = null;
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (Objects.equals(name, entry.getValue())) {
                uuid = entry.getKey();
                break;
            }
        }
        return uuid;
    }
}
