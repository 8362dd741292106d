/*
 * Gson-mapped reply to a sync request, carrying its SyncId plus any warning or error.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class SyncProcessResponse {
    @Expose public String SyncId;
    @Expose public Warning Warning;
    /**
     * The bare name resolves to this package's Error, not java.lang.Error, because same-package
     * types take precedence.
     */
    @Expose public Error Error;
}
