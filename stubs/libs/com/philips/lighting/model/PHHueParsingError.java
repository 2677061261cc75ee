// Stand-in for the Philips Hue SDK's com.philips.lighting.model.PHHueParsingError (SDK not served by any registry).
package com.philips.lighting.model;

public class PHHueParsingError {
    private final String message;

    public PHHueParsingError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
