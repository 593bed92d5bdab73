package com.alvomex.merosathi.ui.settings

/**
 * Row order drives the position-based handling in SettingsActivity and SettingsAdapter. The
 * snowfall row may be appended at runtime.
 */
val titleArray: MutableList<String> = mutableListOf("About", "Terms of Use", "Privacy Policy", "Libraries", "Account", "Contact Us", "Log Out")
