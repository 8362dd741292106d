/*
 * Callback that hands its implementer one non-null target Fragment to handle.
 */
package com.nordenia.level.app.chatsupport;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public interface OnItemCloudChatListener {

    void onItemCloudChat(@NonNull Fragment targetFragment);

}
