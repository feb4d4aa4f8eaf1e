/*
 * Contract for list dialog rows: implementers supply title and subtitle and may override getLabel.
 */
package com.belroren.mcommons.model;

/**
 * An element of a list dialog: a title with an optional subtitle; its label is the title.
 */
public interface ListDialogElem
{
    String getTitle();

    String getSubtitle();

    default String getLabel()
    {
        return getTitle();
    }
}
