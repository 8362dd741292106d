/*
 * Sorts LanguageDN entries alphabetically by their dn text, ignoring case, for use as a Comparator
 * on lists of languages.
 */
package com.nordenia.stencil.lib.core.language;

import java.util.Comparator;

/**
 * Orders languages by display name.
 */
public class ComparatorLanguage implements Comparator<LanguageDN> {

    @Override
    public int compare(LanguageDN l1, LanguageDN l2) {
        return l1.dn.compareToIgnoreCase(l2.dn);
    }
}
