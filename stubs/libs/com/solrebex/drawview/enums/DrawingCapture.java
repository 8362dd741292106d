// Stand-in: com.solrebex.drawview.enums.DrawingCapture of the DrawView library (not served by any registry).
package com.solrebex.drawview.enums;

/**
 * what createCapture returns.
 */
public enum DrawingCapture {
    BITMAP
}
