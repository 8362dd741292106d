/*
 * Gson-mapped result of a user-name check with camel-case fields: member id and type, names,
 * email, user name, status, a warning and this package's Error entity.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class PPValidateUsername {

    @Expose
    public String memberId;

    @Expose
    public String firstName;
    @Expose
    public String lastName;
    @Expose
    public String email;
    @Expose
    public String userName;
    @Expose
    public String status;
    @Expose
    public Warning warning;
    @Expose
    public Error error;

    @Expose
    public String memberType;

}
