// Stand-in: com.solrebex.drawview.utils.SerializablePaint of the DrawView library (not served by any registry).
package com.solrebex.drawview.utils;

import android.graphics.Paint;

import java.io.Serializable;

/**
 * A Paint that can travel in a Bundle.
 */
public class SerializablePaint extends Paint implements Serializable {
    private static final long serialVersionUID = 1L;

    public SerializablePaint() {
        super();
    }

    public SerializablePaint(Paint paint) {
        super(paint);
    }
}
