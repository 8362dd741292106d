package com.solrebex.drawview.enums;

/**
 * DrawingMode
 * <pre>
 *
 * Available drawings modes:
 *  - DRAW:     drawing with configured colors
 *  - TEXT:     drawing a text
 *  - ERASER:   erasing with custom colors
 *  - FILL:     filling surface with custom colors
 *
 * </pre>
 */
public enum DrawingMode {
    /**
     * Declaration order fixes each constant's ordinal; reordering changes those values.
     */
    DRAW, TEXT, ERASER, FILL
}
