/*
 * Base for named attributes that carry an enabled flag and a value supplied by subclasses, built
 * on the config and state that Action takes. An attribute is created either directly or from a
 * JSONObject. writeJson writes the same two keys that the JSON constructor reads, so a written
 * attribute can be rebuilt from its output.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Abstract base class for attributes
 */
public abstract class AbstractAttribute extends Action {

    protected final String name;
    private final boolean enabled;

    /**
     * Key names shared by the JSON constructor and writeJson: index 0 holds the name and index 1
     * the flag.
     */
    private static final String[] _STR = new String[]{
        decode(""),
        decode(""),
    };

    // Reverses the XOR encoding of the string table
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public AbstractAttribute(final String name, final boolean enabled, 
                             final SdkConfig sdkConfig, final SdkState sdkState) {
        super(sdkConfig, sdkState);
        this.name = name;
        this.enabled = enabled;
    }

    /** Reads the name and the flag that writeJson writes. */
    protected AbstractAttribute(final JSONObject json, final SdkConfig sdkConfig, final SdkState sdkState) {
        // Missing keys fall back to the defaults of optString and optBoolean, so an absent name
        // gives an empty string and an absent flag gives false.
        this(json.optString(_STR[0]), json.optBoolean(_STR[1]), sdkConfig, sdkState);
    }

    public String getDescription() {
        return buildDescription(getTypeName(), null, name);
    }

    public abstract Object getValue();

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    protected void writeJson(final JSONObject json) {
        json.put(_STR[0], name);
        // The flag is written only when true; a reader sees the missing key as false through
        // optBoolean, so both values survive a round trip.
        if (enabled) {
            json.put(_STR[1], enabled);
        }
    }
}
