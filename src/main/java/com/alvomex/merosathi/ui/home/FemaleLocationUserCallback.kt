/*
 * A location callback that accepts a result and discards both its arguments.
 */
package com.alvomex.merosathi.ui.home

import com.alvomex.merosathi.ui.filters.LocationUser

val FemaleLocationUserCallback: (Boolean, LocationUser?) -> Unit = { _, _ -> }
