package com.nordenia.stencil.lib.core.resources.entity;

import java.util.List;

/**
 * A tree whose nodes can be added and removed.
 */
public interface MutableTree<T> {

    List<T> getChildren(T node);

    List<T> getRoots();

    T getParent(T node);

    boolean add(T parent, T node);

    boolean remove(T node, boolean cascade);

    T find(T node);

    void clear();
}
