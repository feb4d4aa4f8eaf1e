package app.geocode;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;

import app.log.AppLogger;

import core.HttpClientProvider;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for geocoding with caching support.
 */
public final class CachedGeocoder {
  public static CachedGeocoder instance;

  /**
   * The address cache. 
   */
  public final LruCache<String, Address> addressCache;

  /**
   * The last request time. 
   */
  public volatile long lastRequestTime;

  /**
   * The failed request cache to prevent repeated calls. 
   */
  public final LruCache<String, Boolean> failedQueries;

  /**
   * The amount of request processed since the caches were last cleared. 
   */
  public long requestCount;

/**
 * Creates the geocoder for the given context.
 */
  public CachedGeocoder(Context context) {
	  applicationContext = context.getApplicationContext();
	  deviceGeocoder = new DeviceGeocoder(applicationContext);
	  addressCache = new LruCache<String, Address>(20);
	  lastRequestTime = 0L;
	  failedQueries = new LruCache<String, Boolean>(20);
	  requestCount = 0L;
  }

  /**
   * The web geocoding service used when the device geocoder finds nothing.
   */
  public static final String GEOCODER_URL = "https://maps.google.com/maps/api/geocode/json";

  /**
   * The application context (preferences).
   */
  public final Context applicationContext;

  /**
   * The geocoder object. 
   */
  public final DeviceGeocoder deviceGeocoder;

  /**
   * Helper method to retrieve the address using the provided address text.
   * The device geocoder is tried first, Google maps is used as fall back.
   *
   * @param query the address text to look up
   * @return the address; NULL if there's no result
   */
  public final Address fetchAddress(final String query) {
    Address address = null;

    // Every 40th call resets the counter and empties both caches. A remembered failure
    // therefore lasts at most until that point.
    requestCount++;
    if (requestCount >= 40) {
      requestCount = 0L;
      failedQueries.evictAll();
      addressCache.evictAll();
    }

    // queries that failed before are not repeated
    Boolean failedBefore = failedQueries.get(query);
    // A previously failed query returns null at once, without waiting, calling a geocoder, or
    // updating lastRequestTime.
    if (failedBefore != null) {
      return null;
    }

    // keep at least 800 ms between two requests
    while (true) {
      // A negative diff means the clock moved backwards, so the loop does not block. For example,
      // if the last request was 300 ms ago, the thread sleeps 500 ms and re-checks. Interrupts are
      // ignored.
      long diff = System.currentTimeMillis() - lastRequestTime;
      if (diff < 0 || diff >= 800) {
        break;
      }

      try {
        Thread.sleep(800 - diff);
      } catch (InterruptedException e) {
        // Ignore 
      }
    }
    
    // This is taken after the wait, so the 800 ms gap is measured from the start of the previous
    // request.
    long requestTime = System.currentTimeMillis();
    // Device lookups through this geocoder run one at a time.
    synchronized (deviceGeocoder) {
      // try the device geocoder up to 6 times
      int attempts = 6;
      // A returned list, even an empty one, ends the loop. An IOException or a null list waits
      // RETRY_DELAY_MS and retries, for about 6 s at worst.
      while (attempts > 0) {
        try {
          List<Address> addresses = deviceGeocoder.geocoder.getFromLocationName(query, 1);
          if (addresses != null) {
            if (!addresses.isEmpty()) {
              address = addresses.get(0);
            }
            break;
          }
        } catch (IOException e) {
          AppLogger.warn("Geocoder", "Fail to invoke device geocode: " + e.getMessage());
        }

        try {
          Thread.sleep(DeviceGeocoder.RETRY_DELAY_MS);
        } catch (InterruptedException e) {
          // Ignore 
        }
        // attempts stays at 6 only if the first call returned a list. An empty list after a retry
        // leaves a value of 1 to 5, which skips the fallback below.
        attempts--;
      }

      // fall back to Google when all attempts failed or the first answer was empty
      if (address == null && (attempts == 0 || attempts == 6)) {
        // Build request URL; the preference "geocoderUrl" replaces the web geocoding service
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(prefs.getString("geocoderUrl", GEOCODER_URL)).newBuilder();
        urlBuilder.addQueryParameter("address", query);
        HttpUrl url = urlBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();

        try {
          Call call = HttpClientProvider.getClient().newCall(request);
          Response response = call.execute();
          if (response.isSuccessful()) {
            try {
              // Only the first result's geometry location is used. A missing field or an empty
              // results array throws JSONException, which is logged below.
              JSONObject json = new JSONObject(response.body().string());
              String result = json.getString("status");
              if ("OK".equals(result)) {
                JSONObject firstResult = json.getJSONArray("results").getJSONObject(0);
                JSONObject location = firstResult.getJSONObject("geometry").getJSONObject("location");
                double latitude = location.getDouble("lat");
                double longitude = location.getDouble("lng");

                // The fallback address carries only latitude and longitude, in the default locale.
                Address found = new Address(Locale.getDefault());
                found.setLatitude(latitude);
                found.setLongitude(longitude);
                address = found;
              } else {
                AppLogger.report("Geocoder", "Fail to call geocode : " + result, null);
              }
            } catch (JSONException ex) {
              AppLogger.report("Geocoder", "Fail to parse geocode response", null);
            }
          } else {
            AppLogger.warn("Geocoder", "Unexpected code " + response);
            response.close();
          }
        } catch (IOException e) {
          AppLogger.warn("Geocoder", "Fail to invoke google geocode");
        }
      }
    }

    // This is updated whether or not an address was found. A null result is remembered so the
    // query is not retried.
    lastRequestTime = requestTime;
    if (address == null) {
      failedQueries.put(query, Boolean.TRUE);
    }
    return address;
  }

  /**
   * Retrieve the matching address
    *
    * @return the matching address
   */
  public synchronized Address getAddress(final String query) {

    // TextUtils.isEmpty also covers null. Cache hits skip the request counter and the 800 ms wait.
    if (!TextUtils.isEmpty(query)) {
      Address address = addressCache.get(query);
      if (address == null) {
        address = fetchAddress(query);
        
        // do not store the result if it cannot be found
        if (address != null) {
          // Only found addresses are cached here; misses go to failedQueries instead.
          addressCache.put(query, address);
        }
      }
      return address;
    }
    
    // if the address text is empty
    return null;
  }
}
