package com.alvomex.merosathi

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Assigned in MainActivity.onCreate; reading it before then throws.
 */
lateinit var navView: BottomNavigationView
