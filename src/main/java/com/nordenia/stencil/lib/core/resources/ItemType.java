package com.nordenia.stencil.lib.core.resources;

/**
 * Kind of an entry of the resources tree.
 */
public enum ItemType {
    ITEM_CATEGORY,
    ITEM_RESOURCE
}
