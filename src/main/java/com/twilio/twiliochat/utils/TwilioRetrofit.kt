/*
 * Builds Retrofit services for the Twilio Chat REST API that list, fetch, page through and create
 * users of a chat service. Both factories share one OkHttp client with 5-second connect, write and
 * read timeouts, and both use Gson with the RxJava 2 adapter. They differ only in the base URL,
 * which is fixed in createOLD and supplied by the caller in create. Every call takes the service
 * SID as its first path segment.
 */
package com.twilio.twiliochat.utils

import com.twilio.twiliochat.models.retrofit.GetUsersResponse
import com.twilio.twiliochat.models.retrofit.UserResponse

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

object TwilioRetrofit {

    private const val API_URL = "https://chat.twilio.com/v2/"
    private const val TIMEOUT: Long = 5

    /**
     * Built once when the object is initialized and reused by every service, so connection pooling
     * and the timeouts are shared across all of them.
     */
    private val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT, TimeUnit.SECONDS)
            .build()

    fun createOLD(): TwilioApiService {
        val retrofit = Retrofit.Builder()
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return retrofit.create(TwilioApiService::class.java)
    }

    /**
     * Retrofit throws on a null url, and also throws when a base URL with a path does not end in a
     * slash, so url needs the same form as API_URL.
     */
    fun create(url : String?): TwilioApiService {
        val retrofit = Retrofit.Builder()
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return retrofit.create(TwilioApiService::class.java)
    }

    interface TwilioApiService {
        @GET("{sid_service}/Users")
        fun getUsersTwilio(@Header("Authorization") authorization: String?,
                           @Path("sid_service") sidService: String): Observable<GetUsersResponse>

        @GET("{sid_service}/Users/{identity}")
        fun getUserTwilio(@Header("Authorization") authorization: String?,
                          @Path("sid_service") sidService: String,
                          @Path("identity") identity: String): Observable<UserResponse>

        /**
         * Same endpoint as getUsersTwilio, adding the PageToken, PageSize and Page query
         * parameters, all passed through as strings.
         */
        @GET("{sid_service}/Users")
        fun getUsersNextPageTwilio(@Header("Authorization") authorization: String?,
                                   @Path("sid_service") sidService: String,
                                   @Query("PageToken") pageToken: String,
                                   @Query("PageSize") pageSize: String,
                                   @Query("Page") page: String): Observable<GetUsersResponse>

        /**
         * Form-encoded. Attributes is sent exactly as the caller's string, so any JSON in it must
         * already be serialized.
         */
        @POST("{sid_service}/Users")
        @FormUrlEncoded
        fun createUserTwilio(@Header("Authorization") authorization: String?,
                             @Field("Identity") identity: String,
                             @Field("Attributes") attrs: String,
                             @Path("sid_service") sidService: String): Observable<UserResponse>
    }
}
