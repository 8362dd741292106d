package com.nordenia.stencil.lib.core.resources.entity;

import java.util.Comparator;

/**
 * Orders resources by the "Sequence:" value in custom13, compared as case-insensitive text; an
 * empty value counts as "0".
 */
public class ResourceComparator {

    public static final Comparator<Resource> comparator = new Comparator<Resource>() {
        @Override
        public int compare(Resource r1, Resource r2) {
            return sequence(r1).compareToIgnoreCase(sequence(r2));
        }
    };

    private static String sequence(Resource resource) {
        String custom13 = resource.getContent().custom13;
        String value = custom13 == null ? "" : custom13.replaceFirst("Sequence:", "").trim();
        return value.isEmpty() ? "0" : value;
    }
}
