/*
 * Wraps a document from the remote document service so Glide can load it by its download address,
 * while caching it under a key that leaves out the address's session and time parts.
 */
package app.telvelio.document;

import com.belroren.comms.M1xRemoteDocument;
import com.bumptech.glide.load.model.GlideUrl;

/**
 * A document of the document service as an image Glide can load: its download address. Glide loads
 * it with its own loader for GlideUrl; the cache key is the domain and the document's path, so it
 * stays the same when the session or the time in the address change.
 */
public class Document extends GlideUrl {
    public final M1xRemoteDocument document;

    public Document(M1xRemoteDocument document) {
        super(document.getDownloadUrl());
        this.document = document;
    }

    @Override
    public String getCacheKey() {
        // Example: domain d and path a/b give the key d/a/b.
        return document.domain + "/" + document.path;
    }
}
