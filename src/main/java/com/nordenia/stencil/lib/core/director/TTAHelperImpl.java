package com.nordenia.stencil.lib.core.director;

import com.nordenia.leaplibrary.log.Logger;

/**
 * Writes each tta entry to the library log as one ';'-separated line.
 */
class TTAHelperImpl implements TTAHelper {

    @Override
    public void sendLog(String subject, String feature, String action, String actionType, String description, String extra) {
        Logger.log(0, this, "TTA;" + subject + ";" + feature + ";" + action + ";" + actionType + ";" + description + ";" + extra);
    }
}
