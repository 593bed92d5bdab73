// Stand-in for grumpyshoe's LocationManagerImpl (com.grumpyshoe.module.locationmanager), written from the app's call sites.
package com.grumpyshoe.module.locationmanager.impl

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.grumpyshoe.module.locationmanager.LocationManager

/** Asks Android's LocationManager for the newest last known position among its providers. */
class LocationManagerImpl : LocationManager {
    private var pending: Triple<Activity, ((Location) -> Unit)?, (() -> Unit)?>? = null

    override fun getLastKnownPosition(activity: Activity, onLastLocationFound: ((Location) -> Unit)?, onNoLocationFound: (() -> Unit)?) {
        if (PERMISSIONS.none { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            pending = Triple(activity, onLastLocationFound, onNoLocationFound)
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE)
            return
        }
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        val location = manager.allProviders
            .mapNotNull { provider -> try { manager.getLastKnownLocation(provider) } catch (e: SecurityException) { null } }
            .maxByOrNull { it.time }
        if (location != null) onLastLocationFound?.invoke(location) else onNoLocationFound?.invoke()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean? {
        if (requestCode != REQUEST_CODE) return null
        val (activity, onFound, onNone) = pending ?: return true
        pending = null
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) getLastKnownPosition(activity, onFound, onNone)
        else onNone?.invoke()
        return true
    }

    private companion object {
        const val REQUEST_CODE = 7021
        val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
