/*
 * Told that stopping succeeded, or that it failed with a LeapError.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface StopCallback {

    void stopSuccessful();

    void stopFailed(LeapError error);
}
