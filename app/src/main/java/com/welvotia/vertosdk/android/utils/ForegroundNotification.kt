/*
 * Builds a low-importance notification titled with the app's label that opens the app's launch
 * activity when tapped. On Android O and later each call first registers a channel named after the
 * app, since the channel id given to the builder must refer to an existing channel. The body text
 * is picked from an optional NotificationContent that describes the start-up, login and permission
 * state.
 */
package com.welvotia.vertosdk.android.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.welvotia.vertosdk.R

object ForegroundNotification {
    const val NOTIFICATION_ID = 1
    private const val NOTIFICATION_CHANNEL_ID = "ForegroundChannel"

    /**
     * Null content gives the start-up text; otherwise the text follows the login, permission and
     * panel flags, as resolved in getContentText.
     */
    fun getNotification(context: Context, content: NotificationContent?): Notification {
        val appName = getApplicationName(context)

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                appName,
                NotificationManager.IMPORTANCE_LOW)

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }

        val contentText: String = getContentText(context, content)

        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(appName)
            .setContentText(contentText)
            .setTicker(contentText)
            .setContentIntent(getLaunchIntent(context))
            .setSmallIcon(R.drawable.ic_notification)

        return builder.build()
    }

    private fun getLaunchIntent(context: Context): PendingIntent {
        val notificationIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)

        // Request code 0 and no flags but immutability (Android 12 and later require it to be
        // given), so every call resolves to the same pending intent for this launch intent.
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The label is read through its resource id, so the name follows the current locale.
     */
    internal fun getApplicationName(context: Context): String {
        return context.getString(context.applicationInfo.labelRes)
    }

    private fun getContentText(context: Context, content: NotificationContent?): String {
        // When isAppUsed is true, the app name is passed as the single format argument of the
        // string resource.
        val getContent = { id: Int,
                             isAppUsed: Boolean ->
            if (isAppUsed) {
                context.getString(id, getApplicationName(context))
            } else {
                context.getString(id)
            }
        }

        if (content != null) {
            return when {
                // Both flags must hold; for example, a user who is logged in but lacks a
                // permission gets the permission-missing text, whatever isVertoPanel is.
                content.isLoginDone && content.hasAllPermissions -> {
                    val isVertoPanel: Boolean = content.isVertoPanel

                    when (isVertoPanel) {
                        true -> getContent(R.string.foreground_notification_content_all_ok_smart_panel, false)
                        else -> getContent(R.string.foreground_notification_content_all_ok_not_smart_panel, false)
                    }
                }
                else -> {
                    getContent(R.string.foreground_notification_content_permission_missing, true)
                }
            }
        } else {
            // Null content means that no state is known yet.
            return getContent(R.string.foreground_notification_content_starting_up, false)
        }
    }
}
