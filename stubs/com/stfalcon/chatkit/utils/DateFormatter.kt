// Stand-in for ChatKit's DateFormatter (com.stfalcon.chatkit), written from the app's call sites.
package com.stfalcon.chatkit.utils

import java.util.Date

object DateFormatter {
    /** Turns the date of a day header into its text. */
    fun interface Formatter {
        fun format(date: Date?): String
    }
}
