/*
 * Carries two duplicate flags, one general and one for a date; the constructor takes the date flag
 * first.
 */
package com.belroren.mgrn.model;

import java.io.Serializable;

public class DuplicateGrn implements Serializable
{
    public final boolean duplicate;
    public final boolean duplicateForDate;

    public DuplicateGrn(boolean duplicateForDate, boolean duplicate)
    {
        this.duplicateForDate = duplicateForDate;
        this.duplicate = duplicate;
    }
}
