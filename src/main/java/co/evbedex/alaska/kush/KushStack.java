/*
 * Defines the selectable API stacks, each a short name plus the host that KushServices appends to
 * service prefixes, and resolves a stack from a name such as a stored setting.
 */
package co.evbedex.alaska.kush;

import co.evbedex.alaska.utils.BuildUtils;

/**
 * Name of the API stack.
 */
public enum KushStack {
    DEV("dev", "dev.stack.example"),
    PROD("prod", "api.home.example"),
    LOCALHOST("local", "127.0.0.1");

    private String mName;
    private String mBaseURL;

    public String getBaseURL() {
        return mBaseURL;
    }

    public String getName() {
        return mName;
    }

    private KushStack(String name, String baseURL) {
        mName = name;
        mBaseURL = baseURL;
    }

    /**
     * Matches names case-insensitively; an unknown or null name falls back to DEV in debug builds
     * and to PROD otherwise.
     */
    public static KushStack whichStack(String name) {
        for (KushStack stack : values()) {
            if (stack.mName.equalsIgnoreCase(name)) {
                return stack;
            }
        }
        if (BuildUtils.isDebug()) {
            return DEV;
        } else {
            return PROD;
        }
    }

    /**
     * Returns the names in declaration order: dev, prod, local.
     */
    public static String[] getStacks() {
        String[] stacks = new String[values().length];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = values()[i].mName;
        }
        return stacks;
    }
}
