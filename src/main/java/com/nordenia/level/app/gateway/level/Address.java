/*
 * Address as the level gateway sends it; it is distinct from the networkbuilder Address used by
 * ValidateMember.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class Address  {
    @Expose
    public String Street1;
    @Expose
    public String Street2;
    @Expose
    public String City;
    @Expose
    public String State;
    @Expose
    public String PostalCode;
    @Expose
    public String Country;
    @Expose
    public boolean IsComplete;
}
