// Stand-in: com.solrebex.drawview.enums.BackgroundType of the DrawView library (not served by any registry).
package com.solrebex.drawview.enums;

/**
 * how the background image is given.
 */
public enum BackgroundType {
    BITMAP
}
