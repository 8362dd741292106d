/*
 * Told that starting succeeded, or that it failed with a LeapError.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface StartCallback {

    void startSuccess();

    void startFailed(LeapError error);
}
