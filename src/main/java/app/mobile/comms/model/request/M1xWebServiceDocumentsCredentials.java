/*
 * Immutable set of caller details for a document service call. All fields are set once in the
 * constructor and none is checked here. The timestamp is kept as text, so the caller fixes its
 * format, for example with M1xWebServiceConsumer.formatDate.
 */
package app.mobile.comms.model.request;

import com.belroren.comms.model.M1xWebServiceUser;

/**
 * What the document service is told about the caller: domain, device, user, the time of the call
 * and the user's session key.
 */
public class M1xWebServiceDocumentsCredentials {
    public final String domain;
    public final String deviceId;
    public final M1xWebServiceUser user;
    public final String timestamp;
    public final String sessionToken;

    public M1xWebServiceDocumentsCredentials(String domain, String deviceId, M1xWebServiceUser user,
            String timestamp, String sessionToken) {
        this.domain = domain;
        this.deviceId = deviceId;
        this.user = user;
        this.timestamp = timestamp;
        this.sessionToken = sessionToken;
    }
}
