/*
 * Declares no methods; it only nests an empty FetchCallback marker type.
 */
package app.blanket.orders;

public interface FetchListener {
    interface FetchCallback {
    }
}
