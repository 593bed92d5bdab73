package com.alvomex.merosathi.ui.filters

/**
 * This enum is an indicator
 * of which filter is currently active.
 */
enum class FilterKey {

    /**
     * The first three are sex choices. The rest name the age, distance and country filters.
     */
    Male,
    Female,
    All,
    MinMaxAge,
    RadialDistance,
    Country

}
