/*
 * Serializable value holding a device document's path, name, extension, reference number and
 * creation time, all set once by the constructor.
 */
package com.belroren.mcommons.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A document kept on the device (a GRN photo or signature): its file and its reference.
 */
public class CoinsDocument implements Serializable
{
    public static final long serialVersionUID = 1L;

    public final String path;
    /**
     * The only field that is not final, so name can change after construction.
     */
    public String name;
    public final String extension;
    public final String referenceNumber;
    public final Date creationDateTime;

    public CoinsDocument(String path, String name, String extension, String referenceNumber, Date creationDateTime)
    {
        this.path = path;
        this.name = name;
        this.extension = extension;
        this.referenceNumber = referenceNumber;
        this.creationDateTime = creationDateTime;
    }
}
