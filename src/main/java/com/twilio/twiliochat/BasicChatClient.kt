/*
 * Wraps a Twilio Chat client together with a set of REST calls. login() fetches an access token
 * over HTTP on an AsyncTask, then creates an AccessManager and a ChatClient with that token, and
 * reports each stage to a LoginListener through a handler. Later AccessManager callbacks fetch a
 * fresh token when the current one is about to expire or has expired, and onTokenUpdated passes it
 * on to the client. The request methods run a Retrofit call on the io scheduler, deliver the
 * result on the main thread and hand it to an OnResponseListener tagged with the caller's
 * typeService int. Failures are first turned into a code and a message by onErrorResponse. The
 * TwilioRetrofit calls read the service URL and auth token that login stored, so they depend on
 * login having run first.
 */
package com.twilio.twiliochat

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.util.Log

import com.twilio.accessmanager.AccessManager
import com.twilio.chat.CallbackListener
import com.twilio.chat.ChatClient
import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener
import com.twilio.chat.internal.HandlerUtil
import com.twilio.twiliochat.models.retrofit.GetUsersResponse
import com.twilio.twiliochat.models.retrofit.UserRequest
import com.twilio.twiliochat.models.retrofit.UserResponse
import com.twilio.twiliochat.models.services.AuthTokenResponse
import com.twilio.twiliochat.models.services.BroadCastItemResponse
import com.twilio.twiliochat.models.services.BroadcastContactListData
import com.twilio.twiliochat.models.services.BroadcastListItem
import com.twilio.twiliochat.models.services.BroadcastMessageModel
import com.twilio.twiliochat.models.services.GetAbleSendMessage
import com.twilio.twiliochat.models.services.GetContactDataResponse
import com.twilio.twiliochat.models.services.GetContactsListResponse
import com.twilio.twiliochat.models.services.GetUserPreferencesUpdatedResponse
import com.twilio.twiliochat.models.services.GetZipCodeBroadCastResponse
import com.twilio.twiliochat.models.services.SearchContactResponse
import com.twilio.twiliochat.models.services.SendMessageBroadcastResponse
import com.twilio.twiliochat.models.services.UserPreferences
import com.twilio.twiliochat.models.services.ZipCodeBroadcastModel
import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse
import com.twilio.twiliochat.utils.LevelRetrofit
import com.twilio.twiliochat.utils.TwilioRetrofit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.ProtocolException

import org.jetbrains.anko.AnkoLogger

import retrofit2.HttpException

import unnamed.ToastStatusListener

/**
 * One instance is both the callback that ChatClient.create reports to (onSuccess/onError) and the
 * AccessManager's listener, so client creation, token expiry and token updates all come back into
 * this object's fields.
 */
class BasicChatClient(private val context: Context) :
    CallbackListener<ChatClient>(),
    AccessManager.Listener,
    AccessManager.TokenUpdateListener,
    AnkoLogger {

    /**
     * Set only in onSuccess and cleared by shutdown and onError, so a non-null value means a
     * created client is in use.
     */
    private var chatClient: ChatClient? = null
    private var loginListener: LoginListener? = null
    /**
     * Public and separate from LoginListener; onSuccess calls it directly rather than posting it
     * to the handler.
     */
    var readyClientListener: ReadyClientListener? = null
    /**
     * Holds the most recent token from doInBackground; onTokenExpired sets it back to null.
     */
    private var accessToken: String? = null
    private var accessManager: AccessManager? = null
    /**
     * Recreated on every full login; every LoginListener callback is posted through it, and the !!
     * uses below assume login has created it.
     */
    private var loginListenerHandler: Handler? = null
    /**
     * Kept so that setupFcmToken and unregisterFcmToken can pass the same token to the client.
     */
    private var fcmToken: String? = null
    /**
     * createClient passes the negation to setDeferCertificateTrustToPlatform, so true keeps
     * certificate checking inside the SDK and false hands it to the platform.
     */
    private var pinCerts: Boolean = true
    private var urlString: String? = null
    private var urlServiceString: String? = null
    private var authTokenString: String? = null
    /**
     * Starts from a string resource and is replaced by the sidServiceString argument of each full
     * login.
     */
    private var sidService: String = ""
    /**
     * Read only by login's reuse check.
     */
    private var username: String? = null

    interface LoginListener {
        fun onLoginStarted()
        fun onLoginFinished()
        fun onLogoutFinished()
        fun onLoginError(errorMessage: String)
    }

    interface ReadyClientListener {
        fun onReadyChatClient(chatClient: ChatClient)
    }

    /**
     * typeService is returned unchanged, so one listener can tell which request finished.
     * errorCode is whatever onErrorResponse chose: an HTTP status, 204 or 0.
     */
    interface OnResponseListener<T> {
        fun onResponseSuccess(typeService: Int, response: T)
        fun onResponseFailure(errorCode: Int, errorMessage: String)
    }

    init {
        // Any TwilioRetrofit call made before login uses this resource SID.
        sidService = context.getString(R.string.sid_service_twilio)
    }

    /**
     * With no client yet, the token is only stored; registration happens here only when a client
     * already exists.
     */
    fun setFCMToken(fcmToken: String, statusListener: StatusListener) {
        if (Log.isLoggable(loggerTag, Log.WARN)) {
            Log.w(loggerTag, "setFCMToken")
        }
        this.fcmToken = fcmToken

        if (chatClient != null) {
            setupFcmToken(statusListener)
        }
    }

    /**
     * On a full login the arguments are stored and the handler and listener are replaced. Any
     * existing client is then shut down and a token fetch starts; the rest of the work continues
     * asynchronously in GetAccessTokenAsyncTask and onSuccess/onError.
     */
    fun login(
        username: String,
        pinCerts: Boolean,
        urlToken: String,
        urlService: String,
        sidServiceString: String,
        authToken: String,
        listener: LoginListener
    ) {
        // The cached client is reused only when every argument is the same object as last time
        // (=== compares references) and a client and AccessManager already exist; otherwise the
        // cached client is shut down and a fresh token fetch makes a new one.
        if (username === this.username &&
            pinCerts == this.pinCerts &&
            urlString === urlToken &&
            urlServiceString === urlService &&
            sidService === sidServiceString &&
            authTokenString === authToken &&
            loginListener === listener &&
            chatClient != null &&
            accessManager != null
        ) {
            // Even when every argument matches, an expired token sends control on to a full login.
            // The reuse path calls onSuccess synchronously, which posts onLoginFinished again
            // without a new fetch.
            if (accessManager?.isTokenExpired == false) {
                onSuccess(chatClient!!)
                return
            }
        }
        this.username = username
        this.pinCerts = pinCerts
        this.urlString = urlToken
        this.urlServiceString = urlService
        this.sidService = sidServiceString
        this.authTokenString = authToken
        // Created before the task starts, because onPreExecute posts onLoginStarted through this
        // handler.
        loginListenerHandler = HandlerUtil.setupListenerHandler()
        this.loginListener = listener
        // Only the client is cleared here. The AccessManager is kept, so after the fetch
        // createAccessManager reuses the old manager while createClient builds a new client.
        shutdown()

        // The result arrives in onPostExecute on the main thread.
        GetAccessTokenAsyncTask().execute(this.urlString)
    }

    fun getUsers(
        typeService: Int,
        onResponseListener: OnResponseListener<GetUsersResponse>
    ) {
        // Uses the URL, auth token and SID stored by login; nothing here checks whether login ran.
        TwilioRetrofit.create(urlServiceString).getUsersTwilio(
            authTokenString, sidService
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun getUser(
        typeService: Int, identity: String,
        onResponseListener: OnResponseListener<UserResponse>
    ) {
        TwilioRetrofit.create(urlServiceString).getUserTwilio(
            authTokenString, sidService, identity
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun getUsersNextPage(
        typeService: Int, pageToken: String, pageSize: String, page: String,
        onResponseListener: OnResponseListener<GetUsersResponse>
    ) {
        // The paging values are passed through as strings exactly as given.
        TwilioRetrofit.create(urlServiceString).getUsersNextPageTwilio(
            authTokenString, sidService, pageToken, pageSize, page
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun createUser(
        typeService: Int,
        userRequest: UserRequest,
        onResponseListener: OnResponseListener<UserResponse>
    ) {
        // The identity and attributes are sent as separate fields of the request object, together
        // with the stored SID.
        TwilioRetrofit.create(urlServiceString).createUserTwilio(
            authTokenString, userRequest.identity, userRequest.attributes, sidService
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun getContactsUser(
        authToken: String,
        userId: String,
        typeService: Int,
        onResponseListener: OnResponseListener<GetContactsListResponse>
    ) {
        // These calls take the auth token from the caller instead of the value stored by login.
        LevelRetrofit
            .create(context)
            .getContactsByUser(authToken, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun updateAuthToken(
        tokenAuthApp: String,
        typeService: Int,
        onResponseListener: OnResponseListener<AuthTokenResponse>
    ) {
        // Built with LevelRetrofit.createLF rather than create; broadcastMessage below does the
        // same.
        LevelRetrofit
            .createLF(context)
            .updateAuthToken(tokenAuthApp)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun getBroadcastContactsListById(
        authToken: String,
        userId: String,
        broadcastId: String,
        typeService: Int,
        onResponseListener: OnResponseListener<BroadcastContactListData>
    ) {
        LevelRetrofit
            .create(context)
            .getBroadcastContactsListById(authToken, userId, broadcastId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun getBroadcastListData(
        authToken: String,
        userId: String,
        typeService: Int,
        onResponseListener: OnResponseListener<List<BroadcastListItem>>
    ) {
        // Groups the flattened result items by filterType into an insertion-ordered map, then
        // turns each entry into a BroadcastListItem. For example, items a1(A), b1(B), a2(A) become
        // [BroadcastListItem(A,[a1,a2]), BroadcastListItem(B,[b1])], with groups in the order
        // their types first appear. An empty result produces an empty list on the success path.
        LevelRetrofit
            .create(context)
            .getBroadcastListData(authToken, userId)
            .flatMapIterable { it.result }
            .collectInto(
                linkedMapOf<String, MutableList<BroadCastItemResponse>>(),
                { map, item ->
                    if (map.containsKey(item.filterType)) {
                        // The containsKey check guarantees the list exists; ?. is there only
                        // because map get returns a nullable type.
                        map[item.filterType]?.add(item)
                    } else {
                        // The first item of a type creates that type's list, which fixes the
                        // group's position in the output.
                        map[item.filterType] = mutableListOf(item)
                    }
                })
            .toObservable()
            .flatMapIterable { it.entries }
            .map { BroadcastListItem(it.key, it.value) }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun sendMessageToLevel(
        authToken: String, typeService: Int, userId: String, broadcastId: String,
        message: String, sentDate: String,
        onResponseListener: OnResponseListener<SendMessageBroadcastResponse>
    ) {
        LevelRetrofit
            .create(context)
            .sendMessageToBroadcast(authToken, userId, broadcastId, message, sentDate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun createBroadcastWithZipCode(authToken: String,
                                   zipCodeBroadcastModel: ZipCodeBroadcastModel,
                                   typeService: Int,
                                   onResponseListener: OnResponseListener<GetZipCodeBroadCastResponse>) {
        LevelRetrofit
            .create(context)
            .createBroadcastWithZipCode(authToken, zipCodeBroadcastModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun getContactData(authToken: String, userId: String, typeService: Int,
                       onResponseListener: OnResponseListener<GetContactDataResponse>) {
        LevelRetrofit
            .create(context)
            .getContactData(authToken, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun changeChatPrivacyStateByUser(authToken: String, userId: String,
                                     enablePrivacy: Boolean, typeService: Int,
                                     onResponseListener: OnResponseListener<String>) {
        // The request values are wrapped in UserPreferences and read back out as the id and the
        // in-app messaging flag.
        val data = UserPreferences(userId, enablePrivacy)
        LevelRetrofit
            .create(context)
            .changeChatPrivacyStateByUser(authToken, userId,
                data.id, data.enableInAppMessaging)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The response body is ignored; success is reported with an empty string.
                    onResponseListener.onResponseSuccess(typeService, "")
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun removePersonalInformationUser(authToken: String,
                                      userId: String,
                                      typeService: Int,
                                      onResponseListener: OnResponseListener<GetUserPreferencesUpdatedResponse>) {
        LevelRetrofit
            .create(context)
            .removePersonalInformationUser(authToken, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun canUserSendMessageToAnotherUser(authToken: String,
                                        userId: String,
                                        senderUserId: String,
                                        typeService: Int,
                                        onResponseListener: OnResponseListener<GetAbleSendMessage>) {
        LevelRetrofit
            .create(context)
            .getIsAbleSendMessage(authToken, userId, senderUserId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun searchContacts(authToken: String,
                       userId: String,
                       searchText: String,
                       typeService: Int,
                       onResponseListener: OnResponseListener<SearchContactResponse>) {
        LevelRetrofit
            .create(context)
            .searchContacts(authToken, userId, searchText)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    fun broadcastMessage(authToken: String,
                       model: BroadcastMessageModel,
                       typeService: Int,
                       onResponseListener: OnResponseListener<BaseCloudChatResponse>) {
        LevelRetrofit
            .createLF(context)
            .sendBroadcast(authToken, model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onResponseListener.onResponseSuccess(typeService, response)
                },
                { error ->
                    onErrorResponse(error, onResponseListener)
                }
            )
    }

    /**
     * Turns a Throwable into a code and a message. An HttpException gives its status, so a 404
     * reaches onResponseFailure(404, message). A ProtocolException is reported as 204. Any other
     * error is reported as 0 with toString(), which includes the exception class name.
     */
    private fun onErrorResponse(
        error: Throwable,
        onResponseListener: OnResponseListener<*>
    ) {
        if (error is HttpException) {
            onResponseListener
                .onResponseFailure(error.code(), error.localizedMessage)
        } else if (error is ProtocolException) {
            error.printStackTrace()
            onResponseListener
                .onResponseFailure(204, error.localizedMessage)
        } else {
            error.printStackTrace()
            onResponseListener.onResponseFailure(0, error.toString())
        }
    }

    private fun setupFcmToken(statusListener: StatusListener) {
        // Must be called only while a client exists, because of the !!; setFCMToken checks this
        // before calling.
        chatClient!!.registerFCMToken(fcmToken, statusListener)
    }

    fun unregisterFcmToken() {
        // Requires an existing client, since chatClient is dereferenced with !!. The result is
        // shown through a ToastStatusListener.
        chatClient!!.unregisterFCMToken(fcmToken, ToastStatusListener(
                "Firebase Messaging unregistration successful",
                "Firebase Messaging unregistration not successful"))
    }

    /**
     * An inner class, so it reads and writes the outer accessToken, handler and listener directly;
     * each fetch needs a new instance, because an AsyncTask runs only once.
     */
    inner class GetAccessTokenAsyncTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // onPreExecute runs on the thread that called execute, and the listener call goes
            // through the login handler.
            loginListenerHandler!!.post {
                loginListener?.onLoginStarted()
            }
        }

        override fun doInBackground(vararg urls: String): String? {
            try {
                // urls[0] is the token URL. If the request throws, the exception is only printed
                // and the field keeps its earlier value, so the returned value can be the previous
                // token or null.
                accessToken = HttpHelper.httpGet(urls[0])
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return accessToken
        }

        /**
         * Order matters: the AccessManager must exist before updateToken, and the client is
         * created with the fetched token. On later fetches both objects already exist, so only
         * updateToken runs, and the new token reaches the client through onTokenUpdated. Without a
         * token the login error is reported instead.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result ends the login with an error and creates neither a manager nor a
            // client.
            if (result == null) {
                loginListenerHandler!!.post {
                    loginListener?.onLoginError("No access token")
                }
                return
            }
            createAccessManager()
            createClient()
            accessManager!!.updateToken(accessToken)
        }
    }

    private fun createAccessManager() {
        if (accessManager == null) {
            // The manager gets this as its Listener for expiry events and is also registered
            // separately as a TokenUpdateListener, so onTokenUpdated receives its updates.
            accessManager = AccessManager(accessToken, this)
            accessManager?.addTokenUpdateListener(this)
        }
    }

    private fun createClient() {
        // When a client already exists, nothing is created here. Otherwise the SDK reports the new
        // client later, through onSuccess or onError on this object.
        if (chatClient == null) {
            // The region is fixed; only the certificate-trust setting depends on login's pinCerts
            // argument.
            val props = ChatClient.Properties.Builder()
                    .setRegion("us1")
                    .setDeferCertificateTrustToPlatform(!pinCerts)
                    .createProperties()

            val context = context.applicationContext
            // accessToken is non-null here because onPostExecute returns early when the fetch gave
            // no token.
            ChatClient.create(context, accessToken!!, props, this)
        }
    }

    @Suppress("unused")
    fun getChatClient(): ChatClient? = chatClient

    /**
     * Leaves the AccessManager, listeners and stored configuration in place, so a later login can
     * reuse them.
     */
    fun shutdown() {
        chatClient?.shutdown()
        chatClient = null
    }

    /**
     * Reached from the SDK after create, and also directly from login's reuse path. The login
     * listener is posted while readyClientListener runs immediately, so the ready callback can
     * come before onLoginFinished.
     */
    override fun onSuccess(client: ChatClient) {
        if (Log.isLoggable(loggerTag, Log.DEBUG)) {
            Log.d(loggerTag, "Received completely initialized ChatClient")
        }
        this.chatClient = client
        loginListenerHandler!!.post {
            loginListener?.onLoginFinished()
        }
        readyClientListener?.onReadyChatClient(this.chatClient!!)
    }

    override fun onError(errorInfo: ErrorInfo?) {
        if (Log.isLoggable(loggerTag, Log.ERROR)) {
            // errorInfo is dereferenced with !! only when error logging is enabled; the listener
            // message below uses string templating instead.
            Log.e(loggerTag, "Login error" + errorInfo!!)
        }
        chatClient = null
        loginListenerHandler!!.post {
            loginListener?.onLoginError("$errorInfo")
        }
    }

    // AccessManager.Listener

    override fun onTokenWillExpire(accessManager: AccessManager) {
        // A new token is fetched only while a client exists. It then reaches the client through
        // onPostExecute, updateToken and onTokenUpdated.
        if (chatClient != null) {
            TwilioApplication.getInstance().showToast("Token will expire in 3 minutes. Getting new token.")
            GetAccessTokenAsyncTask().execute(urlString)
        }
    }

    override fun onTokenExpired(accessManager: AccessManager) {
        // Clearing the token first means a fetch that fails afterwards leaves accessToken null,
        // and onPostExecute then reports a login error.
        accessToken = null
        if (chatClient != null) {
            TwilioApplication.getInstance().showToast("Token expired. Getting new token.")
            GetAccessTokenAsyncTask().execute(urlString)
        }
    }

    override fun onError(accessManager: AccessManager, err: String) {
        // AccessManager errors are only shown as a toast; the login state and client are left
        // unchanged.
        TwilioApplication.getInstance().showToast("AccessManager error: $err")
    }

    // AccessManager.TokenUpdateListener

    override fun onTokenUpdated(token: String) {
        // Without a client the token is dropped; a client created later gets its token from
        // accessToken in createClient.
        if (chatClient != null) {
            chatClient?.updateToken(token, ToastStatusListener(
                    "Client Update Token was successfull",
                    "Client Update Token failed"))
        }
    }
}
