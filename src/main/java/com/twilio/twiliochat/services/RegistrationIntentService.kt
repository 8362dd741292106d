/*
 * Fetches the Firebase instance token in the background and stores it in default shared
 * preferences under "tokenRegistration". On failure it records "sentTokenToServer" as false
 * instead. Either way, it then sends a local "registrationComplete" broadcast so listeners learn
 * the attempt has ended.
 */
package com.twilio.twiliochat.services

import android.app.IntentService
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId

import org.jetbrains.anko.AnkoLogger

class RegistrationIntentService : IntentService("RegistrationIntentService"), AnkoLogger {

    companion object {
        private val TOPICS = arrayOf("global")
    }

    init {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "Started")
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "onHandleIntent")
        }
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        try {
            val instanceID = FirebaseInstanceId.getInstance()
            val token = instanceID.token

            if (Log.isLoggable(loggerTag, Log.INFO)) {
                // If the token is null and INFO logging is enabled, the !! throws here, so control
                // jumps to the catch block and nothing is stored.
                Log.i(loggerTag, "FCM Registration Token: " + token!!)
            }

            sharedPreferences.edit().putString("tokenRegistration", token ).apply()
        } catch (e: Exception) {
            if (Log.isLoggable(loggerTag, Log.ERROR)) {
                Log.e(loggerTag, "Failed to complete token refresh: " + e)
            }
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply()
        }

        val registrationComplete = Intent("registrationComplete")
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete)
    }
}
