package com.nordenia.stencil.lib.core.push;

import com.nordenia.leaplibrary.commons.error.LeapException;

public interface PushService {

    /**
     * The push registration id stored for the current subscriber, or "".
     */
    String getRegistrationId() throws LeapException;
}
