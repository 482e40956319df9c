/*
 * Receives Firebase Cloud Messaging callbacks for the app. A new token is saved to private shared
 * preferences. Messages whose data carries va_message_id are forwarded to MainService in an intent
 * that holds the message, the main activity class and an icon, and the service is started in the
 * foreground. Other messages are ignored, and deleted messages only log a warning.
 */
package com.welvotia.vivo.fcm

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welvotia.vertosdk.android.MainService
import com.welvotia.vivo.R
import com.welvotia.vivo.ui.main.MainActivity

class PanelFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "VAAndroid"

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        val pushPrefsName = "VA_SHARED_PREFS"
        val pushPrefs = getSharedPreferences(pushPrefsName, Context.MODE_PRIVATE)

        // Store the new device token and reset last FCM registration time.

        val editor = pushPrefs.edit()
        editor.putString("FCMtoken", token)
        editor.putLong("last_push_registration", 0)
        // apply writes to disk asynchronously, so onNewToken returns without waiting for the
        // write.
        editor.apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        if (remoteMessage.data.containsKey("va_message_id")) {
            // The message is a Verto notification.
            val gcmIntent = Intent(this.applicationContext, MainService::class.java)
            gcmIntent.putExtra("com.welvotia.gcm.main_activity_class", MainActivity::class.java)
            gcmIntent.putExtra("com.welvotia.gcm.notification_icon", R.drawable.ic_launcher)
            // RemoteMessage is Parcelable, so the whole message travels inside the intent.
            gcmIntent.putExtra("msg", remoteMessage)
            gcmIntent.action = "com.google.android.c2dm.intent.RECEIVE"

            // On Android O and later, MainService must call startForeground shortly after it
            // starts; on older versions ContextCompat uses plain startService.
            ContextCompat.startForegroundService(this.applicationContext, gcmIntent)
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.w(TAG, "Pending FCM messages are deleted on server")
    }
}
