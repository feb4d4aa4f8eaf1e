/*
 * Serializable company entry that a list dialog can show through ListDialogElem.
 */
package com.belroren.mcommons.model;

import java.io.Serializable;

/**
 * A company the user may work in: its number (kco) and name. In a list it shows its name; its label is the
 * number, which the company choice returns.
 */
public class Company implements ListDialogElem, Serializable
{
    public static final long serialVersionUID = 1L;

    public final int kco;
    public final String name;

    public Company(int kco, String name)
    {
        this.kco = kco;
        this.name = name;
    }

    @Override
    public String getTitle()
    {
        return name;
    }

    @Override
    public String getSubtitle()
    {
        // The subtitle and the label are both the decimal kco, e.g. kco 42 gives "42"; getLabel
        // overrides the interface default, which would return the name.
        return Integer.toString(kco);
    }

    @Override
    public String getLabel()
    {
        return Integer.toString(kco);
    }
}
