/*
 * Receives the outcome of a version check: no update, an update with its validity, message and
 * URL, or a LeapError.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface CheckVersionCallback {

    void sendCheckVersionSuccessfulWithoutUpdate();

    void sendCheckVersionSuccessfulWithUpdate(boolean isValidVersion, String message, String url);

    void sendCheckVersionFailed(LeapError error);
}
