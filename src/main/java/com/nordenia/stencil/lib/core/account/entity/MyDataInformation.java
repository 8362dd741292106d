package com.nordenia.stencil.lib.core.account.entity;

/**
 * Personal data the user edits, written to the current profile.
 */
public class MyDataInformation {

    public String firstName;
    public String lastName;
    public String email;
}
