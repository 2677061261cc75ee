// Stand-in for the Philips Hue SDK's com.philips.lighting.model.PHHueError (SDK not served by any registry).
package com.philips.lighting.model;

public class PHHueError {
    private final int code;
    private final String message;

    public PHHueError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }
}
