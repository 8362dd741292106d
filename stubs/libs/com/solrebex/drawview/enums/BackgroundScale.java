// Stand-in: com.solrebex.drawview.enums.BackgroundScale of the DrawView library (not served by any registry).
package com.solrebex.drawview.enums;

/**
 * how the background image is scaled.
 */
public enum BackgroundScale {
    CENTER_INSIDE
}
