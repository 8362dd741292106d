/*
 * Builds Retrofit clients for two backends and declares the calls they share. Both factories wrap
 * an OkHttp client whose logging interceptor is set to log nothing, read their base URL from
 * string resources, and return RxJava 2 observables or completables. create parses only with Gson,
 * while createLF tries a string converter first and allows longer timeouts. Callers pass an auth
 * token on each request, in an "Authorization" or "LFAuth" header depending on the endpoint.
 */
package com.twilio.twiliochat.utils

import android.content.Context

import com.twilio.twiliochat.R
import com.twilio.twiliochat.models.retrofit.ToStringConverterFactory
import com.twilio.twiliochat.models.services.AuthTokenResponse
import com.twilio.twiliochat.models.services.BroadcastContactListData
import com.twilio.twiliochat.models.services.BroadcastMessageModel
import com.twilio.twiliochat.models.services.GetAbleSendMessage
import com.twilio.twiliochat.models.services.GetBroadCastListDataResponse
import com.twilio.twiliochat.models.services.GetContactDataResponse
import com.twilio.twiliochat.models.services.GetContactsListResponse
import com.twilio.twiliochat.models.services.GetUserPreferencesUpdatedResponse
import com.twilio.twiliochat.models.services.GetZipCodeBroadCastResponse
import com.twilio.twiliochat.models.services.SearchContactResponse
import com.twilio.twiliochat.models.services.SendMessageBroadcastResponse
import com.twilio.twiliochat.models.services.ZipCodeBroadcastModel
import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse

import io.reactivex.Completable
import io.reactivex.Observable

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

object LevelRetrofit {

    private val API_URL = "https://gateway.example/"
    private val BASE_URL_LF = "http://backend.example:3432/"

    /**
     * Returns a service whose base URL is read through the given Context from the LEVEL_API_URL
     * string resource, with OkHttp's default timeouts.
     */
    fun create(context: Context): CloudChatApiService {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        // Starts as a plain default client, so a usable client is still returned if the builder
        // path below throws one of the caught exceptions.
        var okHttpClient = OkHttpClient()
        try {
            val builder = OkHttpClient.Builder()
            okHttpClient = builder.addInterceptor(httpLoggingInterceptor).build()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // The RxJava 2 call adapter lets each method return Observable or Completable directly,
        // and the request runs only when subscribed. Gson is the only converter, so bodies and
        // responses are mapped to and from JSON.
        val retrofit = Retrofit.Builder().addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(context.getString(R.string.LEVEL_API_URL))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return retrofit.create(CloudChatApiService::class.java)
    }

    /**
     * Builds the second backend client from the BASE_URL_LF resource. HTTP logging is switched
     * off, and it allows 100-second connect and read timeouts for slow calls.
     */
    fun createLF(context: Context): CloudChatApiService {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        var okHttpClient = OkHttpClient()
        try {
            val builder = OkHttpClient.Builder()
            okHttpClient = builder
                    .addInterceptor(httpLoggingInterceptor)
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .build()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        val retrofit = Retrofit.Builder().addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(context.getString(R.string.BASE_URL_LF))
                .client(okHttpClient)
                .addConverterFactory(ToStringConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return retrofit.create(CloudChatApiService::class.java)
    }

    /**
     * Both factories return this one interface, so every method exists on either client, and which
     * backend answers depends only on the base URL the service was built with.
     */
    interface CloudChatApiService {
        @GET("backoffice/token")
        fun updateAuthToken(@Header("LFAuth") tokenAuth: String): Observable<AuthTokenResponse>

        /**
         * Sends id and enableInAppMessaging as form fields. Completable reports only success or
         * error, so any response body is ignored.
         */
        @PATCH("users/{userId}")
        @FormUrlEncoded
        fun changeChatPrivacyStateByUser(@Header("Authorization") authToken: String,
                                         @Path("userId") userId: String,
                                         @Field("id") id: String,
                                         @Field("enableInAppMessaging") enableInAppMessaging: Boolean): Completable

        @DELETE("users/{userId}")
        fun removePersonalInformationUser(@Header("Authorization") authToken: String,
                                          @Path("userId") userId: String): Observable<GetUserPreferencesUpdatedResponse>

        /**
         * The leading slash makes Retrofit resolve this path against the host root, dropping any
         * path segment the base URL carries, unlike the relative paths around it.
         */
        @GET("/users/{userId}/contacts/maycontact/{senderUserId}")
        fun getIsAbleSendMessage(@Header("Authorization") authToken: String,
                                 @Path("userId") userId: String,
                                 @Path("senderUserId") senderUserId: String): Observable<GetAbleSendMessage>

        @GET("users/{userId}")
        fun getContactData(@Header("Authorization") authToken: String,
                           @Path("userId") userId: String): Observable<GetContactDataResponse>

        @GET("users/{userId}/contacts")
        fun getContactsByUser(@Header("Authorization") authToken: String,
                              @Path("userId") userId: String): Observable<GetContactsListResponse>

        @GET("broadcast/messages/{userId}/filters/{broadcastId}")
        fun getBroadcastContactsListById(@Header("Authorization") authToken: String,
                                         @Path("userId") userId: String,
                                         @Path("broadcastId") broadCastId: String): Observable<BroadcastContactListData>

        /**
         * Same path as getContactsByUser plus a searchText query. encoded = true inserts the value
         * as given, so the caller must percent-encode spaces and reserved characters.
         */
        @GET("users/{userId}/contacts")
        fun searchContacts(@Header("Authorization") authToken: String,
                           @Path("userId") userId: String,
                           @Query(value = "searchText", encoded = true) searchText: String)
                : Observable<SearchContactResponse>

        @GET("users/{userId}/contacts/filters")
        fun getBroadcastListData(@Header("Authorization") authToken: String,
                                 @Path("userId") userId: String): Observable<GetBroadCastListDataResponse>

        /**
         * The model becomes the request body through the first converter that accepts its type,
         * which is Gson in the create client.
         */
        @POST("broadcast")
        fun createBroadcastWithZipCode(@Header("Authorization") authToken: String,
                                       @Body zipCodeBroadcastModel: ZipCodeBroadcastModel): Observable<GetZipCodeBroadCastResponse>

        /**
         * Form-encoded post. sentDate is sent unchanged as the caller's string, so the caller sets
         * its format.
         */
        @POST("broadcast/messages")
        @FormUrlEncoded
        fun sendMessageToBroadcast(@Header("Authorization") authToken: String,
                                   @Field("userId") userId: String,
                                   @Field("broadcastListId") broadCastId: String,
                                   @Field("text") messageText: String,
                                   @Field("sentDate") sentDate: String): Observable<SendMessageBroadcastResponse>

        /**
         * Authenticates with the LFAuth header, like updateAuthToken, rather than Authorization,
         * and returns the shared base response type.
         */
        @POST("chat/broadcastusers/message")
        fun sendBroadcast(@Header("LFAuth") authToken: String,
                          @Body broadcastMessageModel: BroadcastMessageModel): Observable<BaseCloudChatResponse>

    }
}
