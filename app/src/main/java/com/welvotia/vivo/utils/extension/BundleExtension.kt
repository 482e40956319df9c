package com.welvotia.vivo.utils.extension

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.welvotia.vivo.ui.alert.Alert

/**
 * Returns null unless the bundle carries the panelist message flag key; only the key's presence is
 * checked, not its value.
 */
fun Bundle.getNotificationAlert(): Alert? {

    // Ensure this is a panelist message
    if (!containsKey("com.welvotia.is.panelist.message")) {
        return null
    }

    // Get the message title and content
    val title = getString("com.welvotia.panelist.message.subject")
    // Title and message may each be null if their keys are absent; the alert is still built.
    val message = getString("com.welvotia.panelist.message.content")

    // Build the alert from the message
    return Alert(title = title, message = message)
}

/**
 * Only bundles whose process_as value is exactly "url" yield an intent; a missing key also returns
 * null.
 */
fun Bundle.getNotificationActionIntent(): Intent? {

    // Check that the message is to be processed as an URL
    if (getString("com.welvotia.panelist.message.process_as") != "url") {
        return null
    }

    // Retrieve the URL
    val content = getString("com.welvotia.panelist.message.internal.content")

    // Return an intent that will open the URL in a browser
    return Intent(Intent.ACTION_VIEW, Uri.parse(content))
}

/**
 * Returns null when "browser_url" is absent; the intent is built from whatever string the key
 * holds.
 */
fun Bundle.getIncomingUrlIntentIfAvailable(): Intent? {
    // Check if this bundle contains an incoming URL
    return if (!containsKey("browser_url")) {
        null
    } else {

        // Retrieve the URL
        val incomingUrl = getString("browser_url")

        // Return an intent that will open the URL in a browser
        Intent(Intent.ACTION_VIEW, Uri.parse(incomingUrl))
    }
}
