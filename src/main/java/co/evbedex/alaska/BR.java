/*
 * Holds two public integer constants, numbered 0 and 1.
 */
package co.evbedex.alaska;

public class BR {
    public static final int _all = 0;
    public static final int viewModel = 1;
}
