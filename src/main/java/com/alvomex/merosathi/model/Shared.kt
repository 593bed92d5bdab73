/*
 * Holds app-wide mutable state: the current user, whose fetched users setQuery merges into
 * dumpedMSUsers, and optional snowfall views for the home and profile screens.
 */
package com.alvomex.merosathi.model

import com.jetradarmobile.snowfall.SnowfallView

object Shared {
    var currentUser: MSUser =
        MSUser()

    var homeSnowfallView: SnowfallView? = null
    var profileSnowfallView: SnowfallView? = null

    /**
     * Builds a new MSUser with fixed sample values on each call, without changing currentUser.
     */
    fun defaultUser(): MSUser {
        val user = MSUser()
        user.id = "KRFMPtexxQTTcg8L59pwpNuDbsw2"
        user.firstName = "Alex"
        user.lastName = "Morgan"
        user.city = "Istanbul"
        user.country = "Turkey"
        user.sex = "Male"
        user.profession = "Manager"
        user.aboutMe = "Society excited by cottage private an it esteems."
        user.lookingFor = "Dates"
        user.profileImageUrl = ""
        user.email = "alex.morgan@mail.example"
        user.dateOfBirth = "01/23/2000"
        return user
    }

}
