package com.alvomex.merosathi.model

object Constants {
    // 7 days of 24 hours, in milliseconds.
    val weekOfMilliSeconds = 604_800_000L
}
