/*
 * Maps a month/day/year birth date string to one of twelve shared sign instances, and turns a sign
 * into a bitmap image. getZodiacFromDOB first calls getZodiacStringFor to get a lowercase sign
 * name, then maps that name to the matching companion instance. Empty, malformed or unmatched
 * input yields none. getImage switches only on number, so title plays no part in picking the
 * image. Nothing here changes after the companion is initialized.
 */
package com.alvomex.merosathi.model

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.alvomex.merosathi.R

/**
 * One shared instance per sign lives in the companion; number runs 1 to 12 from aries and selects the
 * image in getImage.
 */
class Zodiac(
    val number: Int,
    val title: String,
) {

    companion object {
        val aries = Zodiac(1, "aries")
        val taurus = Zodiac(2, "taurus")
        val gemini = Zodiac(3, "gemini")
        val cancer = Zodiac(4, "cancer")
        val leo = Zodiac(5, "leo")
        val virgo = Zodiac(6, "virgo")
        val libra = Zodiac(7, "libra")
        val scorpio = Zodiac(8, "scorpio")
        val sagittarius = Zodiac(9, "sagittarius")
        val capricorn = Zodiac(10, "capricorn")
        val aquarius = Zodiac(11, "aquarius")
        val pisces = Zodiac(12, "pisces")

        /**
         * Returned when a date matches no sign; its number of 0 makes getImage fall back to
         * ic_love_clicked.
         */
        val none = Zodiac(0, "")

        // dob is expected as month/day/year
        fun getZodiacStringFor(dob: String): String {

            if(dob.isEmpty()){
                return ""
            }

            // Exactly three slash-separated parts are required, but the year part is never parsed
            // or checked.
            val dateOfBirth = dob.split("/")
            if(dateOfBirth.size != 3){
                return ""
            }

            // A non-numeric month or day becomes 0 and is rejected by the check below, so
            // "ab/5/2000" yields an empty string.
            val month = dateOfBirth[0].toIntOrNull() ?: 0
            val day = dateOfBirth[1].toIntOrNull() ?: 0

            if(day == 0 || month == 0){
                return ""
            }

            // Each branch joins the tail of one month with the head of the next. For example,
            // "3/25/1990" gives month 3 and day 25, which matches the aries branch. Pairs that
            // match no branch, such as month 13, fall through to an empty string.
            return when {

                (day in 21..31 && month == 1) || (day in 1..19 && month == 2) -> "aquarius"
                (day in 20..29 && month == 2) || (day in 1..20 && month == 3) -> "pisces"
                (day in 21..31 && month == 3) || (day in 1..20 && month == 4) -> "aries"
                (day in 21..30 && month == 4) || (day in 1..21 && month == 5) -> "taurus"
                (day in 22..31 && month == 5) || (day in 1..21 && month == 6) -> "gemini"
                (day in 22..30 && month == 6) || (day in 1..22 && month == 7) -> "cancer"
                (day in 23..31 && month == 7) || (day in 1..22 && month == 8) -> "leo"
                (day in 23..31 && month == 8) || (day in 1..23 && month == 9) -> "virgo"
                (day in 24..30 && month == 9) || (day in 1..23 && month == 10) -> "libra"
                (day in 24..31 && month == 10) || (day in 1..22 && month == 11) -> "scorpio"
                (day in 23..30 && month == 11) || (day in 1..21 && month == 12) -> "sagittarius"
                (day in 22..31 && month == 12) || (day in 1..20 && month == 1) -> "capricorn"

                else -> ""
            }

        }

        /**
         * Returns a shared instance rather than a new object, so callers can compare results by
         * identity with the companion values.
         */
        fun getZodiacFromDOB(dateOfBirth: String): Zodiac {

            val zodiacString = getZodiacStringFor(dateOfBirth)

            if (zodiacString.isEmpty()) {
                return none
            }

            // These keys must match the strings returned by getZodiacStringFor exactly, because
            // any mismatch quietly falls to none.
            return when (zodiacString) {

                "aquarius" -> aquarius
                "pisces" -> pisces
                "aries" -> aries
                "taurus" -> taurus
                "gemini" -> gemini
                "cancer" -> cancer
                "leo" -> leo
                "virgo" -> virgo
                "libra" -> libra
                "scorpio" -> scorpio
                "sagittarius" -> sagittarius
                "capricorn" -> capricorn

                else -> none
            }
        }
    }

    /**
     * Decodes from resources on every call, with no caching here. Number 0 from none, or any value
     * outside 1 to 12, gets ic_love_clicked. For example, aries has number 1 and gets ic_aries.
     */
    fun getImage(resources: Resources): Bitmap {
        return when (number) {
            1 -> BitmapFactory.decodeResource(resources, R.drawable.ic_aries)
            2 -> BitmapFactory.decodeResource(resources, R.drawable.ic_taurus)
            3 -> BitmapFactory.decodeResource(resources, R.drawable.ic_gemini)
            4 -> BitmapFactory.decodeResource(resources, R.drawable.ic_cancer)
            5 -> BitmapFactory.decodeResource(resources, R.drawable.ic_leo)
            6 -> BitmapFactory.decodeResource(resources, R.drawable.ic_virgo)
            7 -> BitmapFactory.decodeResource(resources, R.drawable.ic_libra)
            8 -> BitmapFactory.decodeResource(resources, R.drawable.ic_scorpio)
            9 -> BitmapFactory.decodeResource(resources, R.drawable.ic_sagittarius)
            10 -> BitmapFactory.decodeResource(resources, R.drawable.ic_capricorn)
            11 -> BitmapFactory.decodeResource(resources, R.drawable.ic_aquarius)
            12 -> BitmapFactory.decodeResource(resources, R.drawable.ic_pisces)
            else -> BitmapFactory.decodeResource(resources, R.drawable.ic_love_clicked)
        }
    }
}
