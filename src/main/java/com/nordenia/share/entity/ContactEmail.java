/*
 * Plain holder of one contact's email and first and last name, marked for Gson.
 */
package com.nordenia.share.entity;

import com.google.gson.annotations.Expose;

public class ContactEmail {

    @Expose
    public String email;

    @Expose
    public String firstName;

    @Expose
    public String lastName;
}
