/*
 * Pairs an integer code with a description that is shown as a list dialog entry's title; the
 * subtitle is always null.
 */
package com.belroren.mgrn.model;

import com.belroren.mcommons.model.ListDialogElem;

public class Fraction implements ListDialogElem
{
    public final int code;
    public final String description;

    public Fraction(int code, String description)
    {
        this.code = code;
        this.description = description;
    }

    @Override
    public String getTitle()
    {
        return description;
    }

    @Override
    public String getSubtitle()
    {
        return null;
    }
}
