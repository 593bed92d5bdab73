/*
 * Downloads a horoscope page with Jsoup and blocks the calling thread until it arrives or times
 * out. The base address comes from a system property with a built-in default, and the current
 * user's zodiac number is appended to it.
 */
package com.alvomex.merosathi.ui.home

import com.alvomex.merosathi.model.Shared
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class ZodiacFetchRunnable(private val fragment: HomeFragment, val completion: (String) -> Unit) : Runnable {
    override fun run() {
        // The request gives up after 30000 ms (30 seconds).
        val doc = Jsoup.connect(System.getProperty("merosathi.horoscopeUrl", "https://www.horoscope.com/us/horoscopes/love/horoscope-love-daily-today.aspx?sign=") + Shared.currentUser.zodiac.number).timeout(30000).get()
        // first() yields null when no paragraph matches, and that null is passed on unchanged.
        val element: Element? = doc.select("div.main-horoscope p").first()
        fragment.activity?.runOnUiThread(ZodiacHoroscopeRunnable(element, this))
    }
}
