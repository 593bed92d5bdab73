// Stand-in for grumpyshoe's LocationManager (com.grumpyshoe.module.locationmanager), written from the app's call sites.
package com.grumpyshoe.module.locationmanager

import android.app.Activity
import android.location.Location

interface LocationManager {
    /** Gives the device's last known position, asking for the location permission first if needed. */
    fun getLastKnownPosition(activity: Activity, onLastLocationFound: ((Location) -> Unit)?, onNoLocationFound: (() -> Unit)?)

    /** True when the request was this manager's own (its pending lookup then goes on); null otherwise. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean?
}
