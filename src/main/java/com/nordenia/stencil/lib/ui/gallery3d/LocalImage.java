package com.nordenia.stencil.lib.ui.gallery3d;

/**
 * Paths of local images: ITEM_PATH followed by the encoded album folder and the file name.
 */
public class LocalImage {
    public static final String ITEM_PATH = "/local/image/item/";

    private LocalImage() {}
}
