package com.nordenia.level.app.chatsupport.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.services.AuthTokenResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers that keep the chat token in the "AuthorizationToken" extension of the current
 * profile.
 */
public class AuthUser {

    /**
     * Obtain AuthorizationToken from extension of user profile.
     *
     * @param mobileLibraryManager is object it is used in order to obtain currently user profile on device.
     * @param authenticatorService is object it is used in order to perform extensions tasks.
     * @param basicClient is object it is used in order to perform token tasks.
     * @return authToken.
     */
    public static String getAuthToken(@NonNull MobileLibraryManager mobileLibraryManager, @NonNull AuthenticatorService authenticatorService, @NonNull BasicChatClient basicClient) {
        // Stays empty when no extension is stored or a LeapException occurs, so callers must
        // handle an empty result.
        String authToken = Constants.EMPTY_STRING;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO extension = authenticatorService.getExtension(profile, "AuthorizationToken");
            // With no stored extension a refresh starts, but it finishes asynchronously, so this
            // call still returns the empty string and only a later call sees the new token.
            if (extension == null)
                updateToken(mobileLibraryManager, authenticatorService, basicClient, profile, null);
            else
                authToken = extension.getValue();
        } catch (LeapException le) {
            // Errors are only printed, so a failure also gives the empty string.
            le.printStackTrace();
        }
        return authToken;
    }

    /**
     * Update token and receive listener from responses.
     *
     * @param mobileLibraryManager is object it is used in order to obtain currently user profile on device.
     * @param authenticatorService is object it is used in order to perform extensions tasks.
     * @param basicClient is object it is used in order to perform token tasks.
     * @param responseToken listener from success and errors.
     */
    public static void updateToken(@NonNull MobileLibraryManager mobileLibraryManager, @NonNull AuthenticatorService authenticatorService, @NonNull BasicChatClient basicClient, @NonNull BasicChatClient.OnResponseListener<AuthTokenResponse> responseToken) {
        // A null profile makes the success callback read the current profile when the response
        // arrives.
        updateToken(mobileLibraryManager, authenticatorService, basicClient, null, responseToken);
    }

    /**
     * Update token and receive listener from responses.
     *
     * @param mobileLibraryManager is object it is used in order to obtain currently user profile on device.
     * @param authenticatorService is object it is used in order to perform extensions tasks.
     * @param basicClient is object it is used in order to perform token tasks.
     * @param profile currently user profile on device.
     * @param responseToken listener from success and errors.
     */
    private static void updateToken(@NonNull MobileLibraryManager mobileLibraryManager, @NonNull AuthenticatorService authenticatorService, @NonNull BasicChatClient basicClient, @Nullable final Profile profile, @Nullable BasicChatClient.OnResponseListener<AuthTokenResponse> responseToken) {
        // The service type 112 passed here is the one echoed to the caller's listener in both
        // callbacks.
        basicClient.updateAuthToken(mobileLibraryManager.getContext().getString(R.string.LFAUTH_CHAT_TOKEN), 112, new BasicChatClient.OnResponseListener<AuthTokenResponse>() {

            @Override
            public void onResponseSuccess(int typeService, AuthTokenResponse response) {

                try {
                    // Stored as token type, a space, then the access token; e.g. type "T" and
                    // token "abc" give "T abc".
                    String authToken = response.getTokenType() + Constants.SPACE_STRING + response.getAccessToken();
                    ExtensionVO extension = authenticatorService.createExtension("AuthorizationToken", "String", authToken);
                    // Uses the profile given at call time if there is one, otherwise the profile
                    // that is current when the response arrives.
                    updateProfileWithToken(profile == null ? mobileLibraryManager.getProfileService().getCurrentProfile() : profile, (Extension) extension, mobileLibraryManager);
                } catch (LeapException le) {
                    le.printStackTrace();
                }

                // The caller is told of success even if storing the token failed, because that
                // LeapException is caught above.
                if (responseToken != null)
                    responseToken.onResponseSuccess(112, response);

            }

            @Override
            public void onResponseFailure(int typeService, @NotNull String errorMessage) {
                // Failures are logged and passed on unchanged, and nothing is stored.
                Log.d(Constants.TAG_CHAT_SERVICE, errorMessage);
                if (responseToken != null)
                    responseToken.onResponseFailure(112, errorMessage);
            }
        });
    }

    /**
     * Update AuthorizationToken in extension of user profile.
     *
     * @param profile currently user profile on device.
     * @param ex extension value.
     * @param mobileLibraryManager is object it is used in order to perform extensions profile tasks.
     * @throws LeapException exception nordenia to validate extension and profile information.
     */
    private static void updateProfileWithToken(@NonNull Profile profile, @NonNull Extension ex, @NonNull MobileLibraryManager mobileLibraryManager) throws LeapException {
        // The extension is written to the in-memory profile first, so it is already set when the
        // background update saves the profile.
        profile.writeExtension(ex);
        // Throws ClassCastException if the profile service is not a ProfileServiceImpl.
        ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
        // Saving runs on an io thread and nobody waits for it; an exception from updateProfile is
        // only printed.
        Observable.fromCallable(() -> {
            profileService.updateProfile(profile);
            return true;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> { }, Throwable::printStackTrace);
    }
}
