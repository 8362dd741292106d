/*
 * Declares CatalogListener as an empty public class with no fields or methods.
 */
package com.nordenia.stencil.lib.ui.catalogs;

public class CatalogListener {
}
