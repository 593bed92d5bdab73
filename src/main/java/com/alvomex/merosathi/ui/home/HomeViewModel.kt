/*
 * Declares an empty view model that holds no state and has no methods.
 */
package com.alvomex.merosathi.ui.home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel()
