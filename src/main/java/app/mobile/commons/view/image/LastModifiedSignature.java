/*
 * Glide key that holds a file's last-modified time, so a cached image is reused only while that
 * time is unchanged.
 */
package app.mobile.commons.view.image;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide signature of a local file: its last-modified time, so a changed file is not served from
 * the cache.
 */
public final class LastModifiedSignature implements Key {
    public final long lastModified;

    public LastModifiedSignature(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Feeds the time into the disk cache key as 8 big-endian bytes; for example, 1 becomes
        // seven zero bytes followed by 01.
        messageDigest.update(ByteBuffer.allocate(8).putLong(lastModified).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LastModifiedSignature && ((LastModifiedSignature) o).lastModified == lastModified;
    }

    @Override
    public int hashCode() {
        // Uses the same mix as Long.hashCode, consistent with equals, which compares the time
        // alone.
        return (int) (lastModified ^ (lastModified >>> 32));
    }
}
