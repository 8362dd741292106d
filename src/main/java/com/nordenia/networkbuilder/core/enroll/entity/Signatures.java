package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

/** The two signature images of an enrollment, as Base64 PNG. */
public class Signatures {
    @Expose
    public String PoliciesProcedures;
    @Expose
    public String TermsConditions;
}
