/*
 * Holds, in final fields set once, what is needed to fetch one document: the user, the application
 * model, a base address, the domain, the path and a display name. Only getDownloadUrl does any
 * work, joining the base address and the path into one address.
 */
package com.belroren.comms;

import app.util.ApplicationModel;

import com.belroren.comms.model.M1xWebServiceUser;

import okhttp3.HttpUrl;

/**
 * A document kept by the document service: the download address (with the caller's credentials),
 * the domain it belongs to and its path (id) there.
 */
public class M1xRemoteDocument {
    public final M1xWebServiceUser user;
    public final ApplicationModel<?> model;
    public final String url;
    public final String domain;
    public final String path;
    public final String name;

    public M1xRemoteDocument(M1xWebServiceUser user, ApplicationModel<?> model, String url, String domain,
            String path, String name) {
        this.user = user;
        this.model = model;
        this.url = url;
        this.domain = domain;
        this.path = path;
        this.name = name;
    }

    /**
     * The download address with the document's path as "fileId".
     */
    public String getDownloadUrl() {
        // url must parse as an absolute http or https address, since HttpUrl.parse gives null
        // otherwise. The path is encoded as a query value and added after any parameters url
        // already has.
        return HttpUrl.parse(url).newBuilder().addQueryParameter("fileId", path).build().toString();
    }
}
