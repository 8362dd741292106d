/*
 * Holds a string-to-string map read from or written to a "links" key.
 */
package com.nordenia.shopfactor.data;

import java.util.Map;

public class AnonymousAttributionLinks {

   public Map<String, String> links;
}
