package com.nordenia.stencil.lib.core.account.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Languages the user may download and the clearance filter of the home screen (Gson, Session
 * "languageJson").
 */
public class LanguageClearances {

    public List<String> DownloadableIsos = new ArrayList<>();
    public String HomeFilter = "";
}
