/*
 * Contract for the commons module: reconciliation, observer registration for feed changes, lookups
 * of named setting values and images, reward listings, and image path resolution either by asset
 * or by app, name and value.
 */
package com.nordenia.stencil.lib.core.commons;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.commons.entity.Reward;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.util.List;
import java.util.Observer;

public interface CommonsService {

    /**
     * Declared to throw LeapException, so callers must handle a failed reconciliation.
     */
    void reconciliate() throws LeapException;
    void registerFeedsObserver(Observer o);
    void unregisterFeedsObserver(Observer o);

    List<Setting> getSettings();
    String getValueFromSettings(String pName);
    String getImageFromSettings(String pName);
    String getLoginBackground(String pName);
    String getLoginIcon(String pName);
    String getEnrollTermsConditions(String pName);

    List<Reward> getRewards(String app);
    List<Reward> getRewards();
    boolean hasRewards();

    String getImagePath(String assetID, String defaultImage);
    String getImagePath(String pApp, String pName, String pValue);

}
