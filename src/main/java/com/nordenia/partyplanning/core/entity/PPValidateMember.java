/*
 * Gson-mapped result of a member check: id, names, email, status, user name, a warning and an
 * error. Error here resolves to this package's Error entity, not java.lang.Error.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.HashMap;

public class PPValidateMember {

    @Expose
    public String MemberId;
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String Email;
    @Expose
    public String Status;
    @Expose
    public Warning Warning;
    @Expose
    public Error Error;
    @Expose
    public String UserName;

    /**
     * Raw HashMap with no type arguments, so Gson fills it with whatever types it picks for
     * untyped JSON values, such as strings, doubles, lists or maps.
     */
    @Expose
    public HashMap AdditionalData = new HashMap();
}
