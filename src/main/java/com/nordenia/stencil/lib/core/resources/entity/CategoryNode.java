package com.nordenia.stencil.lib.core.resources.entity;

/**
 * A row of the category menu: its depth, whether it has children and whether it is open or
 * highlighted.
 */
public class CategoryNode {

    public String id;
    public String name;
    public boolean isOpened;
    public int level;
    public int hasChild;
    public boolean paint;

    @Override
    public String toString() {
        return name;
    }
}
