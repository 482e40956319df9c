/*
 * Holds panelist details for display and turns the stored last send time into a relative sync
 * message that shows only the largest non-zero unit.
 */
package com.welvotia.vivo.ui.main

import android.content.res.Resources
import com.welvotia.vivo.R

data class PanelistInfo(
    val panelistNumber: String,
    val panelName: String,
    val panelWebsite: String,
    private val lastDataSendTime: Long
) {
    fun getSyncStatusMessage(resources: Resources, lastSyncTime: Long = lastDataSendTime): String {
        var desc = resources.getString(R.string.last_sync_none)

        val longAgo = resources.getString(R.string.last_sync_long_ago)
        val justNow = resources.getString(R.string.last_sync_just_now)

        // Zero means no send was recorded and leaves the none message. Example: 7,500 s elapsed
        // gives days 0, hours 2, minutes 125 % 60 = 5, so the hours branch reports 2 hours; under
        // 60 s, or a time in the future, falls through to just now.
        if(lastSyncTime != 0L) {
            val difference = System.currentTimeMillis() - lastSyncTime
            val diffSeconds = (difference / 1000).toInt()
            val minutesReminder = (diffSeconds / 60) % 60
            val hoursReminder = (diffSeconds / (60 * 60)) % 24
            val daysReminder = (diffSeconds / (60 * 60 * 24))

            if(daysReminder > 0) {
                desc = String.format(longAgo, daysReminder, resources.getString(if (daysReminder == 1) R.string.day else R.string.days))
            } else if(hoursReminder > 0) {
                desc = String.format(longAgo, hoursReminder, resources.getString(if (hoursReminder == 1) R.string.hour else R.string.hours))

            } else if(minutesReminder > 0) {
                desc = resources.getQuantityString(R.plurals.last_sync_in_minutes, minutesReminder, minutesReminder)
            } else {
                desc = justNow
            }
        }

        return desc
    }
}
