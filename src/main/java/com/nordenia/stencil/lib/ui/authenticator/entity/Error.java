/*
 * Gson model of an error: a message, a code, and an args list of any objects that starts out
 * empty.
 */
package com.nordenia.stencil.lib.ui.authenticator.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Error {

    @Expose public List<Object> args = new ArrayList<Object>();
    @Expose public String message;
    @Expose public String errorCode;
}
