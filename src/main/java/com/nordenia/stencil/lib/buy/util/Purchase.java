package com.nordenia.stencil.lib.buy.util;

/**
 * A subscription the store reports as bought.
 */
public class Purchase {
}
