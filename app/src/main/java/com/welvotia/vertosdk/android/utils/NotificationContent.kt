/*
 * Holds the panel, login and permission flags that select the notification text.
 */
package com.welvotia.vertosdk.android.utils

data class NotificationContent(
    val isVertoPanel: Boolean,
    val isLoginDone: Boolean,
    val hasAllPermissions: Boolean
)
