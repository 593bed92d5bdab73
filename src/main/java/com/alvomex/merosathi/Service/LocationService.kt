/*
 * Fetches the device's last known position through LocationManagerImpl and stores it on
 * Shared.currentUser. getLocation does nothing once a positive latitude or longitude is already
 * stored. updateToNewLocation always asks again and reports success or failure to an optional
 * callback. Both methods write through updateLocations.
 */
package com.alvomex.merosathi.Service

import android.app.Activity
import com.alvomex.merosathi.model.Shared
import com.grumpyshoe.module.locationmanager.LocationManager
import com.grumpyshoe.module.locationmanager.impl.LocationManagerImpl

class LocationService {

    val locationManager: LocationManager = LocationManagerImpl()

    fun getLocation(activity: Activity){
        if(alreadyGathered()){
            return
        }
        locationManager.getLastKnownPosition(activity, { location ->
            location.let {
                updateLocations(it.latitude, it.longitude)
            }
        }, {}
        )
    }

    fun alreadyGathered():Boolean{
        return (Shared.currentUser.latitude > 0.0
                || Shared.currentUser.longitude > 0.0)
    }

    /**
     * Skips the save when the coordinates exactly match the stored ones; for example, 27.7/85.3
     * sent twice is saved only once.
     */
    fun updateLocations(lat:Double, long:Double){
        if(Shared.currentUser.latitude == lat && Shared.currentUser.longitude == long){
            return
        }

        Shared.currentUser.saveLocationData(lat,long)
    }


    fun updateToNewLocation(activity: Activity, completion: ((Boolean) -> Unit)? = null){


        locationManager.getLastKnownPosition(activity, { location ->

            location.let {
                updateLocations(it.latitude, it.longitude)

                completion?.let {
                    completion.invoke(true)
                }

            }
        }, {
            // The failure callback reports false, while success reports true after the save.
            completion?.let {
                completion.invoke(false)
            }
        }
        )
    }

}
