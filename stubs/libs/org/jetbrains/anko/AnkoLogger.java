/*
 * Stand-in: org.jetbrains.anko.AnkoLogger. A class that implements it logs under loggerTag, its
 * simple name cut to the 23 characters Android's Log accepts as a tag.
 */
package org.jetbrains.anko;

public interface AnkoLogger {

    default String getLoggerTag() {
        String tag = getClass().getSimpleName();
        return tag.length() <= 23 ? tag : tag.substring(0, 23);
    }
}
