package com.nordenia.stencil.lib.core.language;

/**
 * A language: its display name, its US-English name used for realm matching, and its iso code.
 */
public class LanguageDN {

    public String dn;
    public String dnClearance;
    public String langIso;
}
