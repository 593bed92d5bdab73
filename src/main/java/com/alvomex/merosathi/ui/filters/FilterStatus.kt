package com.alvomex.merosathi.ui.filters

import android.content.Context

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.model.SexFilterType

import unnamed.Constants

/**
 * A snapshot of the stored filter settings, read once in init. didChange compares it against a
 * fresh read.
 */
class FilterStatus {

    // MARK: - Properties

    /// The sex status of filters.
    var sexStatus: SexFilterType
    /// The min age bound.
    var minAge: Int
    /// The max age bound.
    var maxAge: Int
    /// A boolean value indicating
    /// whether location filtering
    /// is turned on.
    var isLocationFilterEnabled: Boolean
    /// The min radius from current location.
    val MIN_MILES_RADIUS = 50
    /// The max radius from current location.
    val MAX_MILES_RADIUS = 1000
    var lat: Double = 0.0
    var long: Double = 0.0
    var currentCountry: String
    /// A boolean value indicating
    /// whether country filtering
    /// is turned on.
    var isCountryFilterEnabled: Boolean
    /// The current radius for filtering in miles.
    var currentRadius = 1000

    // MARK: - Methods

    /**
     * The new country that is
     * currently filtered.
     *
     * - Note : This will be "Not Set"
     * if no country has been stored.
     *
     */
    fun getCurrentCountryName(): String {

        val pref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSCountryNameUserDefault, Context.MODE_PRIVATE)
        var selectedCountry = pref.getString(Constants.HSCountryNameUserDefault, "Not Set")
        // getString returns a nullable String in Kotlin, so "Not Set" is applied again here as a
        // fallback.
        selectedCountry = selectedCountry ?: "Not Set"

        // Only this one stored name is rewritten. Every other name is returned unchanged.
        if (selectedCountry == "South Korea") {
            selectedCountry = "Korea, Republic of South Korea"
        }

        return selectedCountry
    }

    /**
     * A boolean value indicating whether
     * or not if the country filter is turned on.
     */
    fun getCurrentCountryFilterStatus(): Boolean {
        val pref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSCountryBoolUserDefault, Context.MODE_PRIVATE)
        val bool = pref.getBoolean(Constants.HSCountryBoolUserDefault, false)

        return bool

    }


    /**
     * The current status of the
     * sex filter.
     *
     * This will be determined
     * by which boolean values
     * have been stored in the user
     * defaults.
     */
    fun getCurrentSexStatus(): SexFilterType {
        // Cache the user defaults for gender filtering.
        val pref = MeroSathiApplication.getContext()
                .getSharedPreferences(Constants.HSMaleFilterUserDefault, Context.MODE_PRIVATE)

        // Male is checked first, so if both the male and female flags are stored as true, MaleOnly
        // wins.
        if (pref.contains(Constants.HSMaleFilterUserDefault)) {

            // Check to see if male only was turned on.
            val maleFilterIsOn = pref.getBoolean(Constants.HSMaleFilterUserDefault, false)

            if (maleFilterIsOn) {
                return SexFilterType.MaleOnly
            }
        }
        val prefF = MeroSathiApplication.getContext()
                .getSharedPreferences(Constants.HSFemaleFilterUserDefault, Context.MODE_PRIVATE)

        if (prefF.contains(Constants.HSFemaleFilterUserDefault)) {
            val femaleFilterIsOn = prefF.getBoolean(Constants.HSFemaleFilterUserDefault, false)

            if (femaleFilterIsOn) {
                return SexFilterType.FemaleOnly
            }
        }
        // Reached when neither flag is stored, or both are false.
        return SexFilterType.AllTypes
    }

    /**
     * The current status of the location filter.
     *
     * @return {Boolean} A boolean value where true
     * indicates that the location filter is turned on.
     */
    fun getCurrentLocationFilterStatus(): Boolean {
        val pref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSLocationBoolUserDefault, Context.MODE_PRIVATE)
        if (pref.contains(Constants.HSLocationBoolUserDefault)) {
            // User has used the location filter so use defaults.
            // That has been set.
            return pref.getBoolean(Constants.HSLocationBoolUserDefault, false)
        } else {
            // User has never used this filter so turn it off.
            return false
        }
    }

    /**
     * A boolean value indicating whether
     * or not if any of the user defaults
     * for filtering have changed.
     *
     * @return {Boolean} true if the
     * value for any given filter
     * has changed since the object
     * was initialized.
     */
    fun didChange(): Boolean{

    // Compare against the values currently stored.
    val newFilterStatus = FilterStatus()
        // Building a new FilterStatus re-reads every preference, so this compares the snapshot
        // with what is stored now.
        if (sexStatus == newFilterStatus.sexStatus
            && minAge == newFilterStatus.minAge
            && maxAge == newFilterStatus.maxAge
            && isLocationFilterEnabled == newFilterStatus.isLocationFilterEnabled
            && isCountryFilterEnabled == newFilterStatus.isCountryFilterEnabled) {

             // The country and radius only count when their filter was on in this snapshot. For
             // example, a radius change made while the location filter is off returns false.
             if (isCountryFilterEnabled) {
                // User was already filtering by country.
                if (currentCountry != newFilterStatus.currentCountry) {
                    // Changed countries.
                     return true
                 }
            }

             if (isLocationFilterEnabled) {
                // There could still have been a change in
                // radial distance.
                if (currentRadius != newFilterStatus.currentRadius) {
                    // Changed their radius
                     return true
                 }
            }
             return false
        }

         return true
    }

    /**
     * Gets the current radius for filtering
     * in miles.
     *
     * @return {Int} The radius for filtering.
     */
    fun getCurrentFilterRadius(): Int{
        val pref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSLocationRadiusUserDefault, Context.MODE_PRIVATE)

        if (pref.contains(Constants.HSLocationRadiusUserDefault)) {
            // The radius is returned as stored, without clamping to MIN_MILES_RADIUS or
            // MAX_MILES_RADIUS.
            return pref.getInt(Constants.HSLocationRadiusUserDefault, 1000)
        } else {
            // User has not entered any upper bound yet.
            // Therefore use 1000 which is max.
             return 1000
        }
    }

    /**
     * Sets the current radius for filtering.
     *
     * @param {Int} value The new value.
     */
    fun setCurrentFilterRadius(value: Int){
        val pref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSLocationRadiusUserDefault, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt(Constants.HSLocationRadiusUserDefault, value)
        // commit() is synchronous, so a FilterStatus created afterwards reads the new radius.
        editor.commit()
    }

    // MARK: - Initializers

    /**
     * Creates an object that captures the
     * essence of the filtering by the user
     * in terms of sex, age, location and
     * country.
     */
    init {
        // The property initializers, including currentRadius = 1000, run before this block. Every
        // non-defaulted var must be assigned here.
        val pref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSMinAgeFilterUserDefault, Context.MODE_PRIVATE)
        minAge = pref.getInt(Constants.HSMinAgeFilterUserDefault, 18)
         val maxAgePref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSMaxAgeFilterUserDefault, Context.MODE_PRIVATE)
         maxAge = maxAgePref.getInt(Constants.HSMaxAgeFilterUserDefault, 90)

        sexStatus = getCurrentSexStatus()
        currentRadius = getCurrentFilterRadius()
        isLocationFilterEnabled = getCurrentLocationFilterStatus()

        currentCountry = getCurrentCountryName()
        isCountryFilterEnabled = getCurrentCountryFilterStatus()


    }

}
