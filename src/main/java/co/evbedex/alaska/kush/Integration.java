/*
 * Lists the external integrations, each with a plain ID and a "-test" ID, which getIDs returns as
 * a fixed-size Arrays.asList list.
 */
package co.evbedex.alaska.kush;

import java.util.Arrays;
import java.util.List;

public enum Integration {
  ALEXA( "alexa", "alexa-test" ),
  GOOGLE_ASSISTANT( "google-home", "google-home-test" ),
  LIFX( "lifx", "lifx-test" ),
  HUE( "hue", "hue-test" );

  private List<String> mIDs;

  Integration( String... ids ) {
    mIDs = Arrays.asList( ids );
  }

  public List<String> getIDs() {
    return mIDs;
  }
}
