package com.nordenia.stencil.lib.core.account.entity;

/**
 * Personal data of the current profile.
 */
public class MyData {

    public String firstName;
    public String lastName;
    public String email;
}
