/*
 * Terms-of-use state from the server: current version and whether the member must agree.
 */
package com.nordenia.level.app.entity;

import com.google.gson.annotations.Expose;

public class TermsAgreement {

    @Expose
    public String CurrentVersion;
    @Expose
    public boolean MustAgree;
    @Expose
    public boolean InitialAgreement;

}
