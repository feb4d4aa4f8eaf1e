/*
 * A static grab-bag of helpers for an Android app. They cover overflow-checked and floor
 * arithmetic, lenient parsing, date and epoch-day formatting, view lookup, keyboard hiding and
 * choosing the best location fix. Other helpers geocode addresses into ContentValues, build Glide
 * requests keyed by file modification time, and emit ASM bytecode and type-reference bytes.
 * Managed app restrictions and the application session coordinate through the static resetPending
 * and restrictionsApplied flags, so the two methods that use them depend on call order. The
 * requisition payload builders read local SQLite rows and turn them into JSON, formatting stored
 * epoch days as yyyy-MM-dd.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.EmptySignature;
import com.belroren.comms.M1xRemoteDocument;
import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.comms.model.m1x.M1xWebServiceConnectionDetails;
import com.belroren.mcommons.model.CoinsDocument;
import com.coinsglobal.poreceipts.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.objectweb.asm.ByteVector;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.TemporalAdjuster;
import org.threeten.bp.temporal.TemporalAdjusters;

import app.cache.CacheHelper;
import app.cache.MaterialRequisitionLineColumns;
import app.grn.model.Requisition;
import app.grn.model.RequisitionLine;
import app.mobile.comms.M1xWebServiceConsumer;
import app.network.model.http.RequestBody;
import app.mobile.comms.model.request.M1xWebServiceDocumentsCredentials;
import app.auth.ui.BaseApplication;
import app.geocode.CachedGeocoder;
import app.geocode.ColumnNames;
import app.log.AppLogger;
import app.ui.support.DocumentUploads;
import app.mobile.commons.view.image.LastModifiedSignature;
import app.telvelio.document.Document;

/**
 * Every member is static. TargetApi(21) covers the RestrictionsManager service, which first
 * appeared at API level 21.
 */
@TargetApi(21)
public final class CommonUtils {

    /**
     * Set by resetSessionIfNeeded when a reset is asked for before any session has started.
     * applyRestrictions later performs the deferred reset and clears the flag, but only when the
     * restricted domain matches the stored one.
     */
    public static boolean resetPending;

    /**
     * Read by resetSessionIfNeeded: while true, a reset request made with no session running is
     * dropped instead of being deferred through resetPending.
     */
    public static boolean restrictionsApplied;

    public static BroadcastReceiver restrictionsReceiver;

    /**
     * Classifies an HTTP status code: 0 for 2xx and 4xx codes, 1 for everything else.
     */
    public static int classifyHttpStatus(int statusCode) {
        // The ranges are inclusive. For example, 204 and 404 give 0, while 302, 500 and 199 give
        // 1.
        if (statusCode >= 200 && statusCode <= 299) {
            return 0;
        } else if (statusCode >= 300 && statusCode <= 399) {
            return 1;
        } else if (statusCode >= 400 && statusCode <= 499) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Uses explicit comparisons rather than a - b, so extremes such as
     * compareInts(Integer.MIN_VALUE, 1) give -1 instead of a wrapped positive difference.
     */
    public static int compareInts(int a, int b) {
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }
        return 0;
    }

    /**
     * Same -1/0/1 contract as compareInts, with no subtraction that could overflow a long.
     */
    public static int compareLongs(long a, long b) {
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }
        return 0;
    }

    /**
     * Every comma and dot is stripped before parsing, so "1,234" and "1.234" both give 1234, and
     * "12.5" gives 125. Empty or non-numeric text falls back to defaultValue. A null s throws
     * NullPointerException from replaceAll, which is not caught.
     */
    public static int parseIntOrDefault(String s, int defaultValue) {
        try {
            s = s.replaceAll(",","");
            // The dot is escaped because replaceAll takes a regular expression, where a bare dot
            // would match every character and empty the string.
            s = s.replaceAll("\\.","");
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            AppLogger.warn("GenericUtils", "'" + s + "' is not a valid integer");
        }

        return defaultValue;
    }

    /**
     * Returns the argument so it can be checked inline. The message names the parameter, for
     * example "formatter must not be null" as produced from formatDate.
     */
    public static <T> T requireNonNull(T parameter, String paramName) {
        if (parameter == null) {
            throw new NullPointerException(paramName + " must not be null");
        }
        return parameter;
    }

    /** A hash of the text that is the same for all texts that String.equalsIgnoreCase finds equal. */
    public static int hashIgnoreCase(String s) {
        int hash = 0;
        for (int i = 0; i < s.length(); i++) {
            // Each char goes through toUpperCase and then toLowerCase, the two case mappings
            // equalsIgnoreCase applies, and is mixed with the same 31 * hash step as
            // String.hashCode, so "AbC" and "aBc" hash alike.
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return hash;
    }

    /**
     * The identity test handles both-null and same-instance without calling equals. A null a with
     * a non-null b gives false.
     */
    public static boolean objectsEqual(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    /**
     * Unparsable text returns 0, which callers cannot tell apart from a real zero.
     * Double.parseDouble accepts surrounding whitespace and exponent forms such as "1e3".
     */
    public static double parseDoubleOrZero(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            AppLogger.warn("GenericUtils", "'" + s + "' is not a valid double value");
        }
        return 0D;
    }

    /**
     * The cast to T is unchecked, so asking for the wrong view type fails with ClassCastException
     * at the caller's assignment, not here. An id with no matching view throws
     * IllegalArgumentException.
     */
    public static <T extends View> T requireActivityView(final Activity activity, int resId) {
        final View view = activity.findViewById(resId);
        if (view != null) {
            return (T) view;
        } else {
            throw new IllegalArgumentException(("View doesn't exist"));
        }
    }

    /**
     * Same contract as requireActivityView, but it searches only parentView and its descendants.
     */
    public static <T extends View> T requireChildView(final View parentView, int childId) {
        final View view = parentView.findViewById(childId);
        if (view != null) {
            return (T) view;
        } else {
            throw new IllegalArgumentException(("View doesn't exist"));
        }
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED. Either the coarse or the fine permission is enough.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0
                || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
    }

    public static void hideKeyboard(final Context context, final View view, boolean keyboardVisible) {
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // With keyboardVisible true, flags 0 hide the keyboard however it was opened. With
            // false, HIDE_IMPLICIT_ONLY leaves a keyboard the user opened explicitly on screen.
            int hideFlags = keyboardVisible ? 0 : InputMethodManager.HIDE_IMPLICIT_ONLY;
            imm.hideSoftInputFromWindow(view.getWindowToken(), hideFlags);
        }
    }

    public static DateFormat getLocaleDateTimeFormat(Context context) {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        String datePattern = ((SimpleDateFormat) dateFormat).toPattern();
        String timePattern = ((SimpleDateFormat) timeFormat).toPattern();

        // The casts assume the platform returns SimpleDateFormat instances. The two patterns are
        // joined with a space, for example "M/d/yy" and "h:mm a" become "M/d/yy h:mm a", formatted
        // in the default locale.
        return new SimpleDateFormat(datePattern + " " + timePattern, Locale.getDefault());
    }

    public static Date getDayStart(int days) {
        Calendar calendar = Calendar.getInstance();
        // Negative days go backwards. The result is local midnight, so getDayStart(0) is the
        // start of today.
        calendar.add(Calendar.DAY_OF_MONTH, days);

        // HOUR_OF_DAY is set rather than cleared because Calendar.clear on it does not reset the
        // hour while HOUR and AM_PM stay set.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        return calendar.getTime();
    }

    public static boolean isSameDay(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        // Compares year and day-of-year in the default time zone. Dec 31 and Jan 1 differ by year,
        // so they never match.
        return today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Both null gives true, exactly one null gives false, and otherwise the result is a.equals(b).
     */
    public static boolean areEqualNullable(Object a, Object b) {
        if (a == null) {
            return b == null;
        }

        if (b == null) {
            return false;
        }

        return a.equals(b);
    }

    /**
     * Picks the newest last known location of the enabled GPS and network providers and returns it
     * if it is better than the given location, otherwise the given location.
     */
    public static Location getBestLastLocation(LocationManager manager, Location currentLocation) {
        // A disabled provider is not queried at all, so its last fix is treated as absent.
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Location lastKnownLocation = null;
        Location gpsLocation = gpsEnabled ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        Location networkLocation = networkEnabled ? manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
        if (gpsLocation != null && networkLocation != null) {
            // When both providers have a fix, the later timestamp wins, and equal times go to GPS.
            lastKnownLocation = gpsLocation.getTime() < networkLocation.getTime() ? networkLocation : gpsLocation;
        } else if (gpsLocation != null) {
            lastKnownLocation = gpsLocation;
        } else if (networkLocation != null) {
            lastKnownLocation = networkLocation;
        }
        // With no fix from either provider, currentLocation is returned unchanged, and it may
        // itself be null.
        return lastKnownLocation != null && isBetterLocation(lastKnownLocation, currentLocation)
                ? lastKnownLocation : currentLocation;
    }

    /**
     * Checks run in order: a null current fix loses, a fix more than two minutes newer wins, more
     * than two minutes older loses, and then accuracy decides. Accuracy is a radius, so a smaller
     * value is better.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        // two minutes
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0L;
        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }
        // The difference is truncated to int, so gaps under one metre count as equal. For example,
        // 10.4 against 10.0 gives 0, which is neither more nor less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        String provider = location.getProvider();
        String currentProvider = currentBestLocation.getProvider();
        boolean isFromSameProvider = provider == null ? currentProvider == null : provider.equals(currentProvider);
        if (isMoreAccurate) {
            return true;
        }
        // Newer and no less accurate wins. Equal time and equal accuracy falls through and ends up
        // false.
        if (isNewer && !isLessAccurate) {
            return true;
        }
        // Example: a fix 30 seconds newer, 150 m less accurate and from the same provider is
        // better. At 250 m less accurate, or from a different provider, it is not.
        return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    public static String buildFullUrl(HttpUrl httpUrl) {
        String encodedPath = httpUrl.encodedPath();
        String encodedQuery = httpUrl.encodedQuery();
        return encodedQuery != null ? (encodedPath + "?" + encodedQuery) : encodedPath;
    }

    /**
     * The comparison is case-sensitive and excludes only "GET" and "HEAD", so any other string,
     * including "get", permits a body.
     */
    public static boolean permitsRequestBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    public static boolean isLargeScreen(Context ctx) {
        Configuration configuration = ctx.getResources().getConfiguration();
        int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Only the XLARGE size class passes, so a LARGE layout returns false.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Joins the non-empty parts with the separator.
     */
    public static String joinNonEmpty(String separator, CharSequence... parts) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (CharSequence part : parts) {
            // Null and empty parts are skipped, and the separator goes only between kept parts.
            // For example, joinNonEmpty(", ", "a", null, "", "b") gives "a, b", and all-empty
            // input gives "".
            if (!TextUtils.isEmpty(part)) {
                if (first) {
                    first = false;
                } else {
                    builder.append(separator);
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /**
     * Looks up the coordinates of the address and stores them in the given columns of the values.
     */
    public static void putGeocodedLocation(Context context, String street, String city, ContentValues values,
            ColumnNames columns) {
        // The context is checked first, so a null context throws even when no lookup would be
        // needed.
        validateNotNull(context);
        Address address;
        // With both street and city empty, no lookup is made and both coordinate columns are
        // written as null.
        if (TextUtils.isEmpty(street) && TextUtils.isEmpty(city) && TextUtils.isEmpty(null)) {
            address = null;
        } else {
            // Commas inside the street become spaces, so the only commas are the ones the join
            // inserts. For example, street "1, High St" and city "Leeds" give "1  High St, Leeds".
            String fullAddress = joinNonEmpty(", ", street != null ? street.replace(',', ' ') : street, city, null);
            String fallbackAddress = joinNonEmpty(", ", city, null);
            CachedGeocoder geocoder;
            // The shared geocoder is created lazily under the class lock, so concurrent callers
            // get one instance, built with the first context that reached this point.
            synchronized (CachedGeocoder.class) {
                if (CachedGeocoder.instance == null) {
                    CachedGeocoder.instance = new CachedGeocoder(context);
                }
                geocoder = CachedGeocoder.instance;
            }
            // The full street-and-city address is tried first. If it finds nothing, the city alone
            // is tried.
            address = geocoder.getAddress(fullAddress);
            if (address == null) {
                address = geocoder.getAddress(fallbackAddress);
            }
        }
        Double longitude = null;
        Double latitude = null;
        if (address != null) {
            longitude = address.getLongitude();
            latitude = address.getLatitude();
        }
        // Both columns are always written, as null when no address was found, so coordinates from
        // an earlier lookup are replaced.
        values.put(columns.longitudeColumn, longitude);
        values.put(columns.latitudeColumn, latitude);
    }

    public static void loadImage(Context ctx, String path, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        DrawableRequestBuilder<String> builder = createGlideRequest(ctx, String.class);
        builder.load(path);
        // The signature ties the cached image to the file's modification time, so a rewritten
        // local file is loaded afresh instead of coming from cache.
        builder.signature(CommonUtils.getFileSignature(path));
        builder.into(imageView);
    }

    public static <T> DrawableRequestBuilder<T> createGlideRequest(Context ctx, Class<T> modelClass) {
        DrawableTypeRequest<T> builder = Glide.with(ctx).from(modelClass);
        builder.animate(android.R.anim.fade_in);
        builder.placeholder(R.drawable.mcm_ic_image_placeholder);
        builder.error(R.drawable.mcm_ic_image_error);
        builder.fitCenter();
        // RESULT caches only the transformed, resized image on disk, not the source. The
        // placeholder shows while loading and the error drawable on failure.
        builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
        return builder;
    }

    public static Key getFileSignature(String path) {
        if (path != null && !path.isEmpty() && (path.startsWith("/") || path.startsWith("file://"))) {
            try {
                File resourceFile = new File(path);
                // File.lastModified returns 0 for a file that does not exist, and that still forms
                // a signature.
                return new LastModifiedSignature(resourceFile.lastModified());
            } catch (Exception e) {
                return EmptySignature.obtain();
            }
        } else {
            return EmptySignature.obtain();
        }
    }

    /**
     * Returns null, after logging, unless the consumer is initialised, the user is logged in,
     * unexpired and valid, and a host is configured for the document service.
     */
    public static Document createImageSource(BaseApplication application, String path) {
        boolean initialised = M1xWebServiceConsumer.initialised;
        M1xRemoteDocument document = null;
        if (initialised) {
            HttpUrl url = null;
            if (initialised) {
                M1xWebServiceUser user = M1xWebServiceConsumer.user;
                if (user == null || !user.isLoggedIn() || M1xWebServiceConsumer.user.isExpired()
                        || !M1xWebServiceConsumer.user.valid) {
                    url = null;
                } else {
                    String sessionToken = M1xWebServiceConsumer.model.getSessionToken();
                    // The credentials combine the first domain, the device id, the user, the
                    // current date as the consumer formats it, and the session token.
                    M1xWebServiceConnectionDetails details = M1xWebServiceConsumer.getConnectionDetails("M1xDocuments",
                            new M1xWebServiceDocumentsCredentials(M1xWebServiceConsumer.domains[0],
                                    M1xWebServiceConsumer.deviceId, M1xWebServiceConsumer.user,
                                    M1xWebServiceConsumer.formatDate(new Date()), sessionToken));
                    if (details == null) {
                        M1xWebServiceConsumer.hostSelection.toString();
                        Log.e("M1xWebServiceConsumer", "There is no host selected for document service");
                    } else {
                        // HttpUrl.parse returns null for a malformed service URL, which leads to
                        // the logged null return below.
                        url = HttpUrl.parse(details.getServiceUrl("Streaming/DownloadFile"));
                    }
                }
            }

            if (url != null) {
                // The given path identifies the remote file to download, under the first domain
                // and the label "Document".
                document = new M1xRemoteDocument(M1xWebServiceConsumer.user,
                        M1xWebServiceConsumer.model,
                        url.toString(),
                        M1xWebServiceConsumer.domains[0],
                        path,
                        "Document");
            }
        }

        if (document != null) {
            return new Document(document);
        } else {
            AppLogger.error("ImageLoadingHelper", "Not valid session or base url available to calculate the url");
        }

        return null;
    }

    /**
     * "name" gives "getName", "URL" gives "getURL", and a first letter outside ASCII a-z, such as
     * "é", is kept as is. An empty name throws from charAt(0).
     */
    public static String toGetterName(String name) {
        int n = name.length();

        char newName[] = new char[n + 3];
        newName[0] = 'g';
        newName[1] = 'e';
        newName[2] = 't';

        char firstChar = name.charAt(0);
        // Lower-case ASCII is raised by subtracting 32, the distance from 'a' to 'A'.
        if (firstChar < 'a' || firstChar > 'z') newName[3] = firstChar;
        else newName[3] = (char) (firstChar - ('a' - 'A'));

        for (int i=1; i<n; i++) {
            newName[i+3] = name.charAt(i);
        }

        return new String(newName);
    }

    /**
     * Each slot gets its own Label, so jump targets stay distinct. A count of 0 gives an empty
     * array, and a negative count throws NegativeArraySizeException.
     */
    public static Label[] createLabels(int count) {
        Label[] labels = new Label[count];
        for (int i = 0; i < count; i++) {
            labels[i] = new Label();
        }
        return labels;
    }

    /**
     * Writes the target part of a type reference, whose size depends on the sort in the top byte.
     */
    public static void writeTypeReferenceTarget(int typeRef, ByteVector out) {
        // The top byte selects the class-file target layout, and the lower bytes hold the target
        // data written for it.
        int sort = typeRef >>> 24;
        switch (sort) {
            case 0:
            case 1:
            case 22:
                // Writes the sort byte and the next byte as one short. For example, 0x16020000
                // writes 0x16 then 0x02.
                out.putShort(typeRef >>> 16);
                break;
            case 19:
            case 20:
            case 21:
                // These sorts carry no further data, so only the sort byte is written.
                out.putByte(sort);
                break;
            case 16:
            case 17:
            case 18:
            case 23:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                // Writes the sort, then bits 8 to 23 as a short. For example, 0x10001200 writes
                // 0x10 then 0x0012.
                out.putByte(sort).putShort((typeRef & 0xffff00) >> 8);
                break;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                // These sorts use all four bytes of typeRef unchanged.
                out.putInt(typeRef);
                break;
            default:
                // Any sort not listed is rejected rather than written with an unknown size.
                throw new IllegalArgumentException();
        }
    }

    /**
     * Emits the static valueOf call that boxes a primitive of the given type.
     */
    public static void boxPrimitive(MethodVisitor methodVisitor, Type type) {
        // Each emitted valueOf call consumes the primitive on the operand stack, one slot or two
        // for long and double, and pushes the boxed reference in its place.
        int sort = type.getSort();
        // Sort 12 is treated as OBJECT. Like any sort that is not a primitive, it emits nothing,
        // so the value on the stack is left unboxed.
        switch (sort == 12 ? Type.OBJECT : sort) {
            case Type.BOOLEAN:
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;");
                break;
            case Type.CHAR:
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;");
                break;
            case Type.BYTE:
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;");
                break;
            case Type.SHORT:
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;");
                break;
            case Type.INT:
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;");
                break;
            case Type.FLOAT:
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;");
                break;
            case Type.LONG:
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;");
                break;
            case Type.DOUBLE:
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
                break;
            default:
                break;
        }
    }

    public static int safeAddInt(int a, int b) {
        int sum = a + b;
        // Overflow requires both operands to share a sign and the sum's sign to differ from a. For
        // example, 2_000_000_000 + 500_000_000 wraps to -1_794_967_296 and throws.
        if ((a ^ sum) < 0 && (a ^ b) >= 0) {
            throw new ArithmeticException("Addition overflows an int: " + a + " + " + b);
        }
        return sum;
    }

    public static long safeAddLong(long a, long b) {
        long sum = a + b;
        // Overflow is only possible when both operands share a sign and the sum's sign differs
        // from a, e.g. Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE.
        if ((a ^ sum) < 0L && (a ^ b) >= 0L) {
            throw new ArithmeticException("Addition overflows a long: " + a + " + " + b);
        }
        return sum;
    }

    public static int safeSubtractInt(int a, int b) {
        int result = a - b;
        // Overflow is only possible when a and b differ in sign and the result's sign differs from
        // a. For example, Integer.MIN_VALUE - 1 wraps to Integer.MAX_VALUE and throws.
        if ((a ^ result) < 0 && (a ^ b) < 0) {
            throw new ArithmeticException("Subtraction overflows an int: " + a + " - " + b);
        }
        return result;
    }

    public static long safeSubtractLong(long a, long b) {
        long result = a - b;
        // For example, 0 - Long.MIN_VALUE wraps back to Long.MIN_VALUE: a ^ b and a ^ result are
        // both negative, so it throws.
        if ((a ^ result) < 0L && (a ^ b) < 0L) {
            throw new ArithmeticException("Subtraction overflows a long: " + a + " - " + b);
        }
        return result;
    }

    public static long safeMultiplyByInt(long value, int multiplier) {
        switch (multiplier) {
            case -1:
                // -1 is handled apart because -Long.MIN_VALUE wraps to itself and dividing
                // Long.MIN_VALUE by -1 also gives Long.MIN_VALUE, so the division check below
                // would miss it.
                if (value == Long.MIN_VALUE) {
                    throw new ArithmeticException("Multiplication overflows a long: " + value + " * " + multiplier);
                }
                return -value;
            case 0:
                return 0L;
            case 1:
                return value;
            default:
                long factor = multiplier;
                long total = value * factor;
                // The zero multiplier is handled above, so this division never divides by zero. A
                // wrap shows as a mismatch: 2^62 * 4 gives 0, and 0 / 4 is not 2^62.
                if (total / factor != value) {
                    throw new ArithmeticException("Multiplication overflows a long: " + value + " * " + multiplier);
                }
                return total;
        }
    }

    public static long safeMultiplyLong(long a, long b) {
        if (b == 1L) {
            return a;
        }
        if (a == 1L) {
            return b;
        }
        // A zero operand returns 0 before the division, so the check never divides by b == 0.
        if (a != 0L && b != 0L) {
            long total = a * b;
            // The division check alone misses Long.MIN_VALUE * -1, which wraps to Long.MIN_VALUE
            // and divides back to Long.MIN_VALUE, so that pair is tested explicitly.
            if (total / b != a || a == Long.MIN_VALUE && b == -1L || b == Long.MIN_VALUE && a == -1L) {
                throw new ArithmeticException("Multiplication overflows a long: " + a + " * " + b);
            }
            return total;
        }
        return 0L;
    }

    /**
     * 2_147_483_648L throws, while -2_147_483_648L converts unchanged.
     */
    public static int safeToInt(long value) {
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            throw new ArithmeticException("Calculation overflows an int: " + value);
        }
        return (int) value;
    }

    /**
     * Rounds toward negative infinity and expects a positive divisor. For example, floorDiv(-7, 2)
     * computes (-6) / 2 - 1 = -4 and floorDiv(-6, 2) gives -3. A zero divisor throws
     * ArithmeticException.
     */
    public static long floorDiv(long dividend, long divisor) {
        return dividend >= 0L ? dividend / divisor : (dividend + 1L) / divisor - 1L;
    }

    /**
     * Adding the divisor lifts a negative remainder into range. For example, floorModInt(-7, 3):
     * -7 % 3 = -1, then -1 + 3 = 2, then 2 % 3 = 2.
     */
    public static int floorModInt(int dividend, int divisor) {
        return (dividend % divisor + divisor) % divisor;
    }

    public static int floorModLongInt(long dividend, int divisor) {
        // Widening the divisor keeps the arithmetic in long. The result lies between 0 and
        // divisor, so the cast to int cannot lose bits. For example, floorModLongInt(-1L, 7) gives
        // 6.
        long longDivisor = divisor;
        return (int) ((dividend % longDivisor + longDivisor) % longDivisor);
    }

    public static long floorModLong(long dividend, long divisor) {
        return (dividend % divisor + divisor) % divisor;
    }

    /**
     * Epoch day 0 gives "1970-01-01" and day 365 gives "1971-01-01". A new formatter is built on
     * each call.
     */
    public static String formatIsoDate(long epochDay) {
        return formatDate(DateTimeFormatter.ofPattern("yyyy-MM-dd"), epochDay);
    }

    public static String formatDate(DateTimeFormatter formatter, long epochDay) {
        // An epoch day outside LocalDate's range throws DateTimeException before the formatter is
        // even checked.
        LocalDate date = LocalDate.ofEpochDay(epochDay);
        requireNonNull(formatter, "formatter");
        return formatter.format(date);
    }

    /**
     * The context's application object must be a BaseApplication, or the cast throws
     * ClassCastException.
     */
    public static void resetSessionIfNeeded(Context context) {
        BaseApplication application = (BaseApplication) context.getApplicationContext();
        if (application.sessionStarted) {
            if (application.servicesStarted) {
                // Running services are stopped before the session is cleared and the user and
                // session are dropped.
                application.stopServices();
            }

            application.clearSession();

            AppLogger.info("BaseApplication", "Reset session", null);

            application.sessionStarted = false;

            application.setCurrentUser(null);
            application.session = null;
        } else if (!restrictionsApplied) {
            // With no session running, the reset is remembered for applyRestrictions, unless
            // restrictionsApplied is set, in which case the request is dropped.
            resetPending = true;
        }
    }

    public static void applyRestrictions(Context ctx) {
        RestrictionsManager manager = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
        // Without the service, nothing changes, including the connection-details lock.
        if (manager == null) return;

        Bundle restrictions = manager.getApplicationRestrictions();
        // A missing, empty or still-pending restrictions bundle unlocks the connection details and
        // leaves the stored domain alone.
        if (restrictions == null || restrictions.isEmpty()) {
            AppLogger.debug();
            AppHelpers.setConnectionDetailsLocked(ctx, false);
            return;
        } else if (restrictions.containsKey("restrictions_pending")) {
            AppLogger.debug();
            AppHelpers.setConnectionDetailsLocked(ctx, false);
            return;
        }

        AppLogger.debug();
        String domain = restrictions.getString("M1xDomain");
        if (TextUtils.isEmpty(domain)) {
            AppLogger.warn("ProfileRestrictions", "Domain value is empty");
            AppHelpers.setConnectionDetailsLocked(ctx, false);
        } else if (domain.equalsIgnoreCase(AppHelpers.getDomain(ctx))) {
            // preferences are already configured

            AppHelpers.setConnectionDetailsLocked(ctx, true);

            // The matching-domain path performs any reset deferred by resetSessionIfNeeded.
            if (resetPending) {
                resetSessionIfNeeded(ctx);
                // Cleared after the call, so even when no session exists and resetSessionIfNeeded
                // sets the flag again, the request ends here.
                resetPending = false;
            }

        } else {
            // A different domain first resets the session, whether or not a reset was pending. The
            // new domain, an empty masterHost and the lock flag are then written with apply(),
            // which updates memory at once and writes to disk in the background.
            resetSessionIfNeeded(ctx);

            // manually set the domain preference

            PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                    .edit()
                    .putString("domain", domain)
                    .putString("masterHost", "")
                    .putBoolean("connectionDetailsLocked", true)
                    .apply();
        }
    }

    /**
     * Returns true only once the whole transfer and truncate have finished. An open or I/O failure
     * is logged and returns false, and the finally block closes whichever channels were opened.
     */
    public static boolean copyFile(File fromLocation, File toLocation) {
        // Store access variables for both FROM and TO locations
        FileChannel in = null;
        FileChannel out = null;

        try {
            // The result of mkdirs is ignored, so an uncreatable directory surfaces as
            // FileNotFoundException when the target is opened.
            toLocation.getParentFile().mkdirs();

            RandomAccessFile fromFile = new RandomAccessFile(fromLocation, "r");
            in = fromFile.getChannel();

            RandomAccessFile toFile = new RandomAccessFile(toLocation, "rw");
            out = toFile.getChannel();

            in.transferTo(0, in.size(), out);
            // Truncating to the source size removes trailing bytes left over when the target
            // already existed and was longer.
            out.truncate(in.size());

            return true;
        } catch (FileNotFoundException e) {
            AppLogger.logException("GenericUtils", "Fail to copy file", e);
        } catch (IOException e) {
            AppLogger.logException("GenericUtils", "Fail to copy file", e);
        } finally {

            if (in != null) try {
                in.close();
            } catch (IOException e) {
                // ignore
            }

            if (out != null) try {
                out.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return false;
    }

    public static boolean hasColumn(SQLiteDatabase database, String tableName, String columnName) {
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean found = false;
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                // SQLite identifiers are case-insensitive, so the name is matched the same way.
                if (columnName.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    found = true;
                    break;
                }
            }
            cursor.close();
        }
        return found;
    }

    /**
     * Create a file with the specified prefix and suffix in the specified directory.
     *
     * @param prefix    the prefix string
     * @param suffix    the suffix string
     * @param directory parent folder to store the file
     * @return new generate File
     * @throws java.io.IOException if file cannot be generated
     */
    public static File createTempFile(final String prefix, String suffix, final File directory)
            throws IOException {
        // check the length of prefix to ensure there is a 3 minimum prefix
        // length
        if (prefix.length() < 3) {
            // A prefix shorter than 3 characters is rejected before any file is touched.
            throw new IllegalArgumentException("prefix must be at least 3 characters");
        }

        if (suffix == null) {
            suffix = ".tmp";
        }

        File result;
        do {
            // The name is prefix + current milliseconds + suffix. createNewFile returns false when
            // the name already exists, so the loop retries until a later millisecond gives a free
            // name.
            result = new File(directory, prefix + System.currentTimeMillis() + suffix);
        } while (!result.createNewFile());
        return result;
    }

    /**
     * Trims whitespace, including non-breaking spaces, from both ends.
     */
    public static CharSequence trimWhitespace(CharSequence text) {
        // Character.isWhitespace does not count the non-breaking space, hence the separate test.
        // For example, a non-breaking space, a space, "ab", a space and a tab give "ab".
        int end = text.length();
        int start;
        for (start = 0; start < end; start++) {
            char c = text.charAt(start);
            if (!Character.isWhitespace(c) && c != '\u00a0') {
                break;
            }
        }
        // The end scan stops at start, so all-whitespace input yields an empty sequence.
        while (end > start) {
            char c = text.charAt(end - 1);
            if (!Character.isWhitespace(c) && c != '\u00a0') {
                break;
            }
            end--;
        }
        // subSequence keeps any spans that fall inside the kept range when the input is Spanned.
        return text.subSequence(start, end);
    }

    /**
     * Wraps the text in an immutable copy that keeps its spans, so the copy does not change when
     * the text it came from is edited later.
     */
    public static CharSequence wrapText(CharSequence text) {
        return new SpannedString(text);
    }

    public static RequestBody createChaseRequisitionPayload(int companyCode, Requisition requisition) throws JSONException {
        try {
            JSONObject json = new JSONObject();
            // org.json removes a key when put is given null, so a null chasedNotes or reqNo leaves
            // that field out of the payload.
            json.put("kco", companyCode);
            json.put("rqh_chasednotes", requisition.chasedNotes);
            json.put("rqh_reqno", requisition.reqNo);
            json.put("tip_type", "MATERIAL");
            return new RequestBody(json.toString());
        } catch (Throwable e) {
            // sneakyThrow rethrows the original exception unwrapped. Writing throw lets the
            // compiler see that this branch never returns.
            throw sneakyThrow(e);
        }
    }

    public static RequestBody createSubmitRequisitionPayload(CacheHelper dao, int companyCode,
            Requisition requisition, boolean includeCostCodes, boolean issueRequisition) throws JSONException {
        try {
            JSONObject json = new JSONObject();
            json.put("kco", companyCode);
            json.put("rqh_mpo", "M");
            json.put("rqt_type", requisition.requisitionType);
            json.put("rqh_priced", false);
            json.put("job_num", requisition.poHeaderCode);
            // A requisition that already has a number is sent with action "U" together with that
            // number. A new one is sent as "A" with no number.
            if (requisition.hasReqNo()) {
                json.put("rqh_reqno", requisition.reqNo);
                json.put("rsp_action", "U");
            } else {
                json.put("rsp_action", "A");
            }
            json.put("otherNotes", requisition.otherNotes);
            json.put("rpr_priorcd", requisition.priority);
            // Requisition dates are stored as epoch days, the same unit optLongDate produces, and
            // are sent as yyyy-MM-dd. A null date throws and is rethrown unchanged.
            json.put("rqh_date", formatIsoDate(requisition.requisitionDate.longValue()));
            json.put("rqh_delins", requisition.deliveryInstructions);
            json.put("rqh_desc", requisition.description);
            json.put("rqh_reqdate", formatIsoDate(requisition.requiredDate.longValue()));
            json.put("rqh_reqdby", requisition.raisedBy);
            json.put("issueRequisition", issueRequisition);
            JSONArray lines = new JSONArray();
            String jobNumber = requisition.poHeaderCode;
            // quotes are doubled as the job number is embedded in a SQL string literal
            String escapedJobNumber = jobNumber != null ? jobNumber.replace("'", "''") : null;
            long requisitionId = requisition.id;
            // Placeholders 1 and 2 both take the company code and placeholder 3 the escaped job
            // number. A null job number is formatted as the text null.
            String table = String.format("MaterialRequisitionLines LEFT OUTER JOIN CommodityCodes ON CommodityCodes.code=MaterialRequisitionLines.code AND CommodityCodes.type='MATERIAL' AND CommodityCodes.kco=%1$s LEFT OUTER JOIN MaterialResources ON MaterialResources.lineType=MaterialRequisitionLines.type AND MaterialResources.code=MaterialRequisitionLines.code AND MaterialResources.kco=%2$s AND MaterialResources.jobNum='%3$s' AND MaterialResources.type='MATERIAL'",
                    Integer.valueOf(companyCode), Integer.valueOf(companyCode), escapedJobNumber);
            // The requisition id goes in as a bound selection argument, not into the formatted
            // table clause.
            Cursor cursor = dao.db.query(table, MaterialRequisitionLineColumns.COLUMNS,
                    "MaterialRequisitionLines.requisitionId=?",
                    new String[]{String.valueOf(requisitionId)}, null, null, null);
            ArrayList<RequisitionLine> requisitionLines = new ArrayList<>();
            // All rows are read into objects before any JSON is built. The finally block closes
            // the cursor even if a RequisitionLine constructor throws.
            try {
                while (cursor.moveToNext()) {
                    requisitionLines.add(new RequisitionLine(cursor));
                }
            } finally {
                dao.closeCursor(cursor);
            }
            for (RequisitionLine line : requisitionLines) {
                JSONObject lineJson = new JSONObject();
                // When cost codes are excluded, both fields are still sent, as empty strings.
                if (includeCostCodes) {
                    lineJson.put("jsc_cat", line.category);
                    lineJson.put("jsc_cc", line.costHead);
                } else {
                    lineJson.put("jsc_cat", "");
                    lineJson.put("jsc_cc", "");
                }
                lineJson.put("jwb_code", line.wbsCode);
                lineJson.put("rql_code", line.code);
                lineJson.put("rql_desc", line.description);
                lineJson.put("rql_qty", line.quantity);
                if (line.hasDateRequired()) {
                    lineJson.put("rql_reqdate", formatIsoDate(line.dateRequired.longValue()));
                } else {
                    lineJson.put("rql_reqdate", "");
                }
                lineJson.put("rql_tendalw", line.allowance);
                lineJson.put("rql_type", line.type);
                lineJson.put("rql_uoq", line.unit);
                lineJson.put("rql_dim__1", line.dimension1);
                lineJson.put("rql_dim__2", line.dimension2);
                // Only lines with a sequence are sent as "D" or "U" with that sequence. Without
                // one the line is sent as "A", and deleted is not consulted.
                if (line.hasSequence()) {
                    if (line.deleted) {
                        lineJson.put("rsp_action", "D");
                    } else {
                        lineJson.put("rsp_action", "U");
                    }
                    lineJson.put("rql_seq", line.sequence);
                } else {
                    lineJson.put("rsp_action", "A");
                }
                lines.put(lineJson);
            }
            json.put("lines", lines);
            // The whole requisition becomes one body: header fields plus a "lines" array with one
            // object per stored line.
            return new RequestBody(json.toString());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Today in the system default time zone, as an epoch day in the unit formatIsoDate expects.
     */
    public static long getTodayEpochDay() {
        return LocalDate.now().toEpochDay();
    }

    public static File createPhotoFile(Context context) {
        File tempPhotoFile = null;
        try {
            // Photos go to a "photos" folder under the app's external files directory.
            File photoFolder = new File(context.getExternalFilesDir(null), "photos");

            // Returns null when the folder cannot be created or the file cannot be made. Otherwise
            // it returns a new empty file named "photo_" + milliseconds + ".jpg".
            if (photoFolder.exists() || photoFolder.mkdirs()) {
                File photoFile = createTempFile("photo_", ".jpg", photoFolder);
                AppLogger.debug();
                tempPhotoFile = photoFile;
            } else {
                AppLogger.error("PhotoUtils", "Failed to create photo folder - " + photoFolder);
            }

        } catch (IOException e) {
            AppLogger.logException("PhotoUtils", "Failed to generate photo file", e);
        }

        return tempPhotoFile;
    }

    /**
     * Unlike requireNonNull, the message does not name the value and nothing is returned.
     */
    public static void validateNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException("The value cannot be null");
        }
    }

    /**
     * Null and zero length both throw IllegalArgumentException. The elements are not checked, so
     * an array holding one null passes.
     */
    public static void checkElements(Object[] value) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("The value cannot be null or empty");
        }
    }

    /**
     * Same rule as checkElements, for int arrays.
     */
    public static void requireNonEmptyInts(int[] value) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("The value cannot be null or empty");
        }
    }

    /**
     * kco is stored as its decimal string, and a null order number or transaction id is stored as
     * a null value.
     */
    public static Map<String, String> buildTransactionParams(int kco,
                                                             String orderNumber,
                                                             String transactionId) {

        ArrayMap<String, String> map = new ArrayMap<String, String>();

        map.put("kco", String.valueOf(kco));
        map.put("orderNumber", orderNumber);
        map.put("transactionId", transactionId);

        return map;
    }

    /**
     * The document and searchParams are checked as they are used, so a null throws before upload.
     * The result is whatever builder.upload returns.
     */
    public static String buildDocumentRequest(ApplicationModel<?> model, CoinsDocument document, int kco, Map<String, String> searchParams, String lineType, String itemCode, String docNumber, boolean submitAfterUpload) {
        DocumentUploads.Builder builder = new DocumentUploads.Builder(model);

        validateNotNull(document);
        builder.originalFilename = document.name;
        builder.fileExtension = document.extension;
        builder.filePath = document.path;
        builder.category = null;
        builder.description = null;
        builder.group = null;

        builder.linkType = DocumentUploads.LINK_TYPE_NONE;

        builder.kcoNumber = kco;
        validateNotNull(searchParams);
        builder.keys = searchParams;
        builder.category = lineType;
        builder.description = itemCode;
        builder.group = docNumber;

        builder.submitAfterUpload = submitAfterUpload;

        builder.userToken = null;

        return builder.upload();
    }

    public static String buildDocumentRequestVariant(ApplicationModel<?> model, CoinsDocument document, int kco, Map<String, String> searchParams, String lineType, String itemCode, String docNumber, boolean submitAfterUpload) {
        DocumentUploads.Builder builder = new DocumentUploads.Builder(model);

        validateNotNull(document);
        builder.originalFilename = document.name;
        builder.fileExtension = document.extension;
        builder.filePath = document.path;
        builder.category = null;
        builder.description = null;
        builder.group = null;

        // This differs from buildDocumentRequest only in link type 2 instead of 0.
        builder.linkType = 2;

        builder.kcoNumber = kco;
        validateNotNull(searchParams);
        builder.keys = searchParams;
        builder.category = lineType;
        builder.description = itemCode;
        builder.group = docNumber;

        builder.userToken = null;

        builder.submitAfterUpload = submitAfterUpload;

        return builder.upload();
    }

    /**
     * Null or empty paths return false without touching storage. File.delete also gives false for
     * a missing file or a non-empty directory.
     */
    public static boolean deleteFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                return file.delete();
            } catch (SecurityException e) {
                AppLogger.error("GenericUtils", "Fail to delete the '" + filePath + "' for security manager check fails");
            }
        }
        return false;
    }

    public static String optString(JSONObject object, String key) {
        try {
            // isNull is true for a missing key as well as a JSON null, so both give "". getString
            // turns numbers and booleans into their text.
            return object.isNull(key) ? "" : object.getString(key);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same lookup as optString, but a missing or JSON-null value gives null instead of "".
     */
    public static String optNullableString(JSONObject object, String key) {
        try {
            return object.isNull(key) ? null : object.getString(key);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static Long optLongDate(JSONObject object, String key) {
        DateTimeFormatter formatter_yyyy_MM_dd = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        String value = optString(object, key);
        // Missing, JSON-null or empty values give null. Otherwise yyyy-MM-dd text becomes an epoch
        // day, for example "1970-01-02" gives 1. Other formats throw DateTimeParseException.
        return "".equals(value) ? null : Long.valueOf(LocalDate.parse(value, formatter_yyyy_MM_dd).toEpochDay());
    }

    /**
     * A date already on dayOfWeek is left as is. Otherwise it moves forward, so a Wednesday
     * adjusted to MONDAY becomes the Monday five days later.
     */
    public static TemporalAdjuster createDayOfWeekAdjuster(final DayOfWeek dayOfWeek) {
        return TemporalAdjusters.nextOrSame(dayOfWeek);
    }

    /**
     * Rethrows any throwable without wrapping it or declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime and T is inferred as an unchecked type at each call,
        // so the original throwable escapes without being declared or wrapped.
        throw (T) thrown;
    }
}
