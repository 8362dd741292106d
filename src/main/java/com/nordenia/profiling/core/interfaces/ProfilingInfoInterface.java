/*
 * Declares the profiling contract used by screens: handling the profiling button, setting up a
 * profile popup menu, deriving a classification and its icon, turning profiling details into URL
 * parameters, parsing them from a string, and building them from a custom profile response plus an
 * email. Its constants name the shared keys and the classification values.
 */
package com.nordenia.profiling.core.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nordenia.profiling.core.entity.ProfilingDetail;
import com.nordenia.profiling.core.entity.responses.CustomProfileResponse;

public interface ProfilingInfoInterface {
    
    /**
     * KEY_CLASSIFICATION indexes ProfilingDetail.profile, and EXTENSIONKEY_PROFILING_DETAILS names
     * the profile extension whose value holds the details JSON.
     */
    public static final String  TYPESTRING = "String", 
    
                                KEY_CLASSIFICATION = "Classification",
                                KEY_ASPIRATION = "Aspiration",
                                
                                CLASSIFICATION_SWEET = "SWEET",
                                CLASSIFICATION_HYPERSENSITIVE = "HYPERSENSITIVE",
                                CLASSIFICATION_TOLERANT = "TOLERANT",
                                CLASSIFICATION_SENSITIVE = "SENSITIVE",

                                EXTENSIONKEY_PROFILING_DETAILS = "profilingDetails";
    void onProfilingButtonClick(View view);
    void setPopupMenu(Context context, String profileName,  boolean useCurrentProfile);
    String getProfileClassification(String profilingDetails);
    Drawable getProfileClassificationIcon(Context context, String classification);
    String getProfilingURLParameters(ProfilingDetail profilingDetail);
    ProfilingDetail getProfilingDetails(String profilingDetails);
    String getCustomProfileJson(String profileId);
    ProfilingDetail getProfilingDetal(CustomProfileResponse customProfileResponse, String Email);
}
