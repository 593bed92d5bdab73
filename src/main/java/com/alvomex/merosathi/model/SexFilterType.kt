/*
 * Chooses which of the three query builders setQuery uses.
 */
package com.alvomex.merosathi.model

enum class SexFilterType {
    MaleOnly,
    FemaleOnly,
    AllTypes
}
