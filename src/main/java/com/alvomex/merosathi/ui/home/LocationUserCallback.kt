/*
 * A location callback that ignores both the success flag and the LocationUser.
 */
package com.alvomex.merosathi.ui.home

import com.alvomex.merosathi.ui.filters.LocationUser

val LocationUserCallback: (Boolean, LocationUser?) -> Unit = { _, _ -> }
