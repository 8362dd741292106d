/*
 * Gson-mapped error with a folio, a code, a message and an argument list that starts empty.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Error {
    @Expose
    public String Folio;
    @Expose
    public String ErrorCode;
    @Expose
    public String Message;
    @Expose
    public List<String> Args = new ArrayList<>();
}
