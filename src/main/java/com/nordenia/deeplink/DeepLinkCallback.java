/*
 * Receives the parsed link content and requested actions, and is told about errors while handling
 * a link.
 */
package com.nordenia.deeplink;

import com.nordenia.deeplink.entity.Action;
import com.nordenia.deeplink.entity.Content;

import java.util.List;

public interface DeepLinkCallback {

    public void requestActions (List<Action> actions);

    public void requestAction (Action action) throws Exception;

    public void processError (String errorMessage);

    public void processContent (Content contentResult);
}
