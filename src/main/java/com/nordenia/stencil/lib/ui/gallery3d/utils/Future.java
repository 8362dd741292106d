package com.nordenia.stencil.lib.ui.gallery3d.utils;

/**
 * The result of a job submitted to a ThreadPool.
 */
public interface Future<T> {
    /**
     * Waits for the job and gives its result (null when it failed).
     */
    T get();
}
