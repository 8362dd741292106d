// Stand-in: com.solrebex.drawview.enums.DrawingTool of the DrawView library (not served by any registry).
package com.solrebex.drawview.enums;

/**
 * the shape a move draws.
 */
public enum DrawingTool {
    PEN
}
