/*
 * Shared values: the alpha for a fully opaque image and an intent-extra key for a space guid.
 */
package co.evbedex.alaska.home;

public class HomeConstants {
  public static final float IMAGE_ALPHA_OPAQUE = 1.0f;
  public static final String EXTRA_SPACE_GUID = "extra_space_guid";
}
