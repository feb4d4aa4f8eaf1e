/*
 * Holds two longs fixed at construction; the no-argument constructor and EMPTY give zero for both.
 */
package app.grn.model;

public class LongPair {
    public final long first;
    public final long second;

    public LongPair() {
        this.first = 0;
        this.second = 0;
    }

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public static LongPair EMPTY = new LongPair();
}
