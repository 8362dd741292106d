/*
 * Gson model of a back-office sign-in reply: user identity, member type, clearances, and optional
 * warning and error objects, with every field marked @Expose.
 */
package com.nordenia.stencil.lib.ui.authenticator.entity;

import com.google.gson.annotations.Expose;

public class BackofficeAuthentication {

    @Expose public String corporateId;
    @Expose public String email;
    @Expose public String firstName;
    @Expose public String lastName;
    @Expose public String memberType;
    @Expose public String[] clearances;
    @Expose public Warning warning;
    @Expose public Error error;

}
