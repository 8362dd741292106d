/*
 * Contract for driving the leap library lifecycle. Modules are added, start, stop and version
 * checks report through their callbacks, and logins are passed on by subscriber id.
 */
package com.nordenia.stencil.lib.core.director;

import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;

/**
 * Starts and stops the leap library with every registered module.
 */
public interface DirectorService {

    void addModule(Module module);

    void start(StartCallback callback);

    void stop(StopCallback callback);

    void checkVersion(CheckVersionCallback callback);

    void notifyLogin(String subscriberId);

    SubscriberInfoVO getLastSubscriberLoggedIn();

    boolean isConciliationMode();
}
