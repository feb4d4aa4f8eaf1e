package app.geocode;

import android.content.Context;
import android.location.Geocoder;

import java.util.concurrent.TimeUnit;

/**
 * Helper class to query information using geocoder provided by Android.
 * 
 */
public class DeviceGeocoder {
  /**
   * Instance of the device geocoder
   */
  public final Geocoder geocoder;
 
  /**
   * The time, in milliseconds to retry after failure to retrieve geocoding information.  
   */
  public static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1L);

  /** Creates the device geocoder */
  public DeviceGeocoder(Context context) {
    // CachedGeocoder passes the application context here, not the caller's context.
    geocoder = new Geocoder(context);
  }
}
