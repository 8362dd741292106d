package com.nordenia.stencil.lib.core.catalogs.entity;

/**
 * Recipient, notes and sender of a cart sent by e-mail.
 */
public class EMail {

    public String destination;
    public String name;
    public String notes;
    public String profFirstName;
    public String profLastName;
    public String profEmail;
}
