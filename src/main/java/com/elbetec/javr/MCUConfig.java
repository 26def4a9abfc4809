/*
 * Builds the target microcontroller description from project properties. It holds the MCU name,
 * which defaults to atmega328p, and one PinConfig for each of pins 1 through 28. Each pin's
 * direction, label and initial level come from keys such as mcu.pin.5.dir.
 */
package com.elbetec.javr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MCUConfig {

    private final String mcu;
    private final List<PinConfig> pinConfig;

    private MCUConfig(String mcu, List<PinConfig> pinConfig) {
        this.mcu = mcu;
        this.pinConfig = pinConfig;
    }

    public static MCUConfig from(Properties prop) throws IOException {

        final String mcu = prop.getProperty("mcu", "atmega328p");

        List<PinConfig> pinConfig = new ArrayList<>();
        // Always yields 28 entries in pin order, even with no keys at all; a pin with no keys
        // becomes an input with an empty label and an initial state of true.
        for (int i = 1; i <= 28; i++) {
            String dir = prop.getProperty("mcu.pin." + i + ".dir", "input");
            String label = prop.getProperty("mcu.pin." + i + ".label", "");
            String is = prop.getProperty("mcu.pin." + i + ".initialstate", "");
            boolean initialState = getInitialState(is);
            PinConfig.Direction direction = getDirection(dir);
            pinConfig.add(new PinConfig(i, direction, label, initialState));
        }

        return new MCUConfig(mcu, pinConfig);
    }

    /**
     * Case-insensitive: only false, 0 or low give false, and any other text gives true, including
     * empty or unknown text; "LOW" gives false, while "" or "off" give true.
     */
    private static boolean getInitialState(String is) {
        String lowerCase = is.toLowerCase();
        if (lowerCase.equals("false") || lowerCase.equals("0") || lowerCase.equals("low"))
            return false;
        else
            return true;
    }

    /**
     * Case-insensitive; any text other than input or output, such as "in", maps to Unknown instead
     * of failing.
     */
    private static PinConfig.Direction getDirection(String dir) {
        String lower = dir.toLowerCase();
        if (lower.equals("input"))
            return PinConfig.Direction.Input;
        else if (lower.equals("output"))
            return PinConfig.Direction.Output;
        else
            return PinConfig.Direction.Unknown;
    }

    public String getMcu() {
        return mcu;
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by every other holder
     * of this config.
     */
    public List<PinConfig> getPinConfig() {
        return pinConfig;
    }

}
