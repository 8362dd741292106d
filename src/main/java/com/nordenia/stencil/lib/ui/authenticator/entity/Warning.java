/*
 * Gson model of a warning: a message, a warning code, an error string and a string args list that
 * starts out empty.
 */
package com.nordenia.stencil.lib.ui.authenticator.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Warning {

    @Expose public List<String> args = new ArrayList<String>();
    @Expose public String message;
    @Expose public String warnCode;
    @Expose public String error;

}
