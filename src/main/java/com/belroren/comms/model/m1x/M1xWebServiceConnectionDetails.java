/*
 * Combines a host, a service name and credentials into GET addresses for that service's actions.
 * Nothing is sent here; only strings are built.
 */
package com.belroren.comms.model.m1x;

import app.mobile.comms.model.request.M1xWebServiceDocumentsCredentials;

import okhttp3.HttpUrl;

/**
 * Where a service is reached and with which credentials: its actions' addresses carry the
 * credentials as query parameters, for requests that have no body (a GET of a document).
 */
public class M1xWebServiceConnectionDetails {
    public final String host;
    public final String service;
    public final M1xWebServiceDocumentsCredentials credentials;

    public M1xWebServiceConnectionDetails(String host, String service,
            M1xWebServiceDocumentsCredentials credentials) {
        this.host = host;
        this.service = service;
        this.credentials = credentials;
    }

    /**
     * {host}/{service}/{action}?domain=&userId=&kco=&deviceId=&timestamp=&sessionKey=
     */
    public String getServiceUrl(String action) {
        return HttpUrl.parse(host).newBuilder()
                .addPathSegments(service + "/" + action)
                .addQueryParameter("domain", credentials.domain)
                .addQueryParameter("userId", credentials.user.id)
                .addQueryParameter("kco", String.valueOf(credentials.user.kco))
                .addQueryParameter("deviceId", credentials.deviceId)
                .addQueryParameter("timestamp", credentials.timestamp)
                .addQueryParameter("sessionKey", credentials.sessionToken)
                .build()
                .toString();
    }
}
