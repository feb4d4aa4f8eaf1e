/*
 * Holds the identity and address for web service calls in static fields, so code outside a request
 * can build a service address. register writes all fields under a lock and sets initialised last;
 * the other methods read the volatile fields without locking. getConnectionDetails returns null
 * until a signed-in user has selected a host.
 */
package app.mobile.comms;

import android.text.TextUtils;

import app.mobile.comms.model.request.M1xWebServiceDocumentsCredentials;
import app.util.AppUtils;
import app.util.ApplicationModel;

import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.comms.model.m1x.M1xWebServiceConnectionDetails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.HttpUrl;

/**
 * Who the app talks to the web services as, and where: the signed-in user, the model that sends
 * the requests, the user's domain, this device and the address the services are reached at. Set by
 * register whenever the model's user changes; read where a service address is needed outside a
 * request (document downloads).
 */
public final class M1xWebServiceConsumer {
    /**
     * True once register has run.
     */
    public static volatile boolean initialised;
    /**
     * The signed-in user, null when signed out.
     */
    public static volatile M1xWebServiceUser user;
    /**
     * The model the requests are sent through.
     */
    public static volatile ApplicationModel<?> model;
    /**
     * The user's domain first; null when signed out.
     */
    public static volatile String[] domains;
    /**
     * The model's installation id, refreshed on every register call.
     */
    public static volatile String deviceId;
    /**
     * The base URL every service is reached at; "" while none is selected.
     */
    public static volatile String hostSelection = "";

    private M1xWebServiceConsumer() {
    }

    /**
     * Takes the user (null at sign-out) and the model, and selects the host from the app's
     * connection settings.
     */
    public static synchronized void register(ApplicationModel<?> model, M1xWebServiceUser user) {
        M1xWebServiceConsumer.model = model;
        M1xWebServiceConsumer.user = user;
        domains = user == null ? null : new String[]{user.domain};
        deviceId = model.application.getInstallationId();
        // Signing out clears the host, so getConnectionDetails returns null until a user registers
        // again.
        hostSelection = user == null ? "" : AppUtils.getServiceUrl(model.application);
        // Written last: a thread that reads initialised as true through this volatile also sees
        // the fields set above.
        initialised = true;
    }

    /**
     * The address of the given service for these credentials, or null when no host is selected.
     */
    public static M1xWebServiceConnectionDetails getConnectionDetails(String service,
            M1xWebServiceDocumentsCredentials credentials) {
        // Read once into a local, so the check and the constructor see the same value even if
        // register runs in between.
        String host = hostSelection;
        // HttpUrl.parse returns null for text that is not an http or https URL, so a malformed
        // setting gives null rather than an exception.
        if (TextUtils.isEmpty(host) || HttpUrl.parse(host) == null) {
            return null;
        }
        return new M1xWebServiceConnectionDetails(host, service, credentials);
    }

    /**
     * The time in UTC, as sent with the credentials: "2024-01-31T12:00:00Z".
     */
    public static String formatDate(Date date) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
