/*
 * Serializable code-and-description pair whose identity is its code alone.
 */
package com.belroren.mgrn.model;

import java.io.Serializable;

/**
 * A reason for rejecting delivered goods; reasons are equal when their codes are.
 */
public class RejectionReason implements Serializable
{
    public static final long serialVersionUID = 1L;

    public final String code;
    public final String description;

    public RejectionReason(String code, String description)
    {
        this.code = code;
        this.description = description;
    }

    public RejectionReason(String code)
    {
        this(code, null);
    }

    @Override
    public boolean equals(Object o)
    {
        // Only codes are compared, and two null codes count as equal, so new RejectionReason("X")
        // equals a reason with code "X" and any description.
        return o instanceof RejectionReason && (code == null ? ((RejectionReason) o).code == null : code.equals(((RejectionReason) o).code));
    }

    @Override
    public int hashCode()
    {
        // Matches equals: the code's hash, or 0 for a null code.
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString()
    {
        // Null for a reason built from a code only.
        return description;
    }
}
