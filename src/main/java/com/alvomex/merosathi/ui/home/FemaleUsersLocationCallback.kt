/*
 * A function object that takes a success flag and an optional location, and ignores both.
 */
package com.alvomex.merosathi.ui.home

import com.alvomex.merosathi.ui.filters.LocationUser

object FemaleUsersLocationCallback: (Boolean, LocationUser?) -> Unit {
    override fun invoke(success: Boolean, location: LocationUser?) {
    }
}
