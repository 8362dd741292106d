/*
 * Turns ids joined by dashes and underscores into display names with capitals.
 */
package com.nordenia.stencil.lib.ui.util;

import java.util.Locale;

/**
 * Display names made from ids.
 */
public class NameUtils {

	private NameUtils() {}

	/**
	 * "spring_sale-2018" gives "Spring Sale 2018".
	 */
	public static String beautifyCatalogName(String catalogId) {
		if (catalogId == null)
			return "";
		// Each run of - and _ becomes one space, and blanks then split the words.
		String[] words = catalogId.replaceAll("[-_]+", " ").trim().split("\\s+");
		StringBuilder name = new StringBuilder();
		for (String word : words) {
			// A null id gives an empty name, as does a blank one, which splits to a single empty
			// word that is skipped.
			if (word.length() == 0)
				continue;
			if (name.length() > 0)
				name.append(' ');
			name.append(word.substring(0, 1).toUpperCase(Locale.getDefault())).append(word.substring(1));
		}
		return name.toString();
	}
}
