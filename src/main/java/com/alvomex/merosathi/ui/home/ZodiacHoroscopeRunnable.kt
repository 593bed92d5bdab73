/*
 * Delivers the horoscope text to the completion on the UI thread, or an empty string when no
 * element was found.
 */
package com.alvomex.merosathi.ui.home

import org.jsoup.nodes.Element

class ZodiacHoroscopeRunnable(private val horoscope: Element?, private val fetch: ZodiacFetchRunnable) : Runnable {
    override fun run() {
        if (horoscope != null)
            fetch.completion(horoscope.text())
        else
            fetch.completion("")
    }
}
