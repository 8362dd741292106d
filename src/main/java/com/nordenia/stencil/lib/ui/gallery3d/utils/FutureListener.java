/*
 * Callback that a pool worker runs on its own thread once the job's result is stored.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

public interface FutureListener<T> {
    void onFutureDone(Future<T> future);
}
