/*
 * Runs paged, location-bounded searches of the Firestore "locations" collection for users near the
 * current user and passes the matches into the shared current-user state. startQuery captures the
 * current user's position and the radius and sex filters, turns the radius into a geohash range
 * and calls executeQuery. executeQuery filters each page by sex, coordinates and true distance,
 * and sends the matches to loadMSUsersFor, which reuses cached users or fetches them through
 * getUserDetailsWith. Accepted users are appended to homeFetchedUsers and announced one by one
 * with a local broadcast. loadMoreUsers continues from the last document of a full page, and
 * isFetching allows only one location read at a time.
 */
package com.alvomex.merosathi.ui.filters

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.QueryHelper
import com.alvomex.merosathi.model.SexFilterType
import com.alvomex.merosathi.model.Shared
import com.fonfon.kgeohash.GeoHash
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import unnamed.Constants

class GeoFirestoreQueryManager {

    var query: Query? = null
    /**
     * Page size for each read; a page shorter than this is treated as the last page, and half of
     * it is the level below which executeQuery fetches another page straight away.
     */
    var currentQueryLimit:Long = 30
    val geoUsersRef = FirebaseFirestore.getInstance().collection("locations")


    /**
     * Last document of the latest full page, used as the startAfter cursor; null after a short
     * page, which stops loadMoreUsers.
     */
    var currentQueryDocumentSnapshot: QueryDocumentSnapshot? = null
    /**
     * Collects the matches of every page since the last startQuery.
     */
    var currentFilteredLocationUsersList: MutableList<LocationUser> = mutableListOf()
    /**
     * True while a location read is pending; startQuery and loadMoreUsers return early while it is
     * set.
     */
    var isFetching = false
    /**
     * Position, radius in miles and sex filter are captured once in startQuery, so every later
     * page of the same search uses the same values.
     */
    var currentLat: Double = 0.0
    var currentLong: Double = 0.0
    var currentGeoHash: String = ""
    var currRadius: Double = 0.0
    var currSexStatus = SexFilterType.AllTypes
    var currLocation: Location? = null
    /**
     * Called when a page is empty or holds only the current user, or when no match was found and
     * no further page remains.
     */
    var completionOnNoResults: (() -> Unit)? = null


    @SuppressLint("LongLogTag")
    fun startQuery(completion: (() -> Unit)? = null){

        if(isFetching) {return}
        isFetching = false

        completionOnNoResults = completion

        // We are going to refresh the current locations hence reseting it to an empty ones.
        this.currentFilteredLocationUsersList = mutableListOf()

        // Setup our Current User's Filter Status
        val filterStatus = FilterStatus()
        this.currentLat = Shared.currentUser.latitude; this.currentLong = Shared.currentUser.longitude
        this.currentGeoHash = Shared.currentUser.geoHash
        this.currRadius = filterStatus.currentRadius.toDouble(); this.currSexStatus = filterStatus.sexStatus

        // Move the previously fetched home users into the dumped list.
        Shared.currentUser.dumpedMSUsers.addAll(Shared.currentUser.homeFetchedUsers)

        // Start over with an empty list of home users.
        Shared.currentUser.homeFetchedUsers = arrayListOf()


        // Get the bounds for the query
        getLowerUpperLocations(LocationUser(this.currentLat,this.currentLong), this.currRadius)

        // Set before the query runs, so startQuery and loadMoreUsers return early until
        // executeQuery has processed the page or the read has failed.
        isFetching = true

        // Firestore compares the "g" strings lexicographically, so this selects geohashes strictly
        // between the two corners. That range only roughly follows the box, which is why
        // executeQuery also checks the true distance.
        this.query = geoUsersRef
            .whereGreaterThan("g", lowerLocationGeoHash)
                .whereLessThan("g", upperLocationGeoHash)
            .limit(currentQueryLimit)

        executeQuery()
    }

    fun clearQuery(){
        this.query = null; this.currentQueryDocumentSnapshot = null
    }

    /**
     * Geohash strings of the south-west and north-east corners of the search box, written by
     * getLowerUpperLocations before the query is built.
     */
    var upperLocationGeoHash: String = ""
    var lowerLocationGeoHash: String = ""

    /**
     * Builds a box by offsetting the position by the radius converted to degrees. For a 10 mile
     * radius the box reaches about 0.145 degrees north and south and about 0.182 degrees east and
     * west.
     */
    fun getLowerUpperLocations (currentLocation: LocationUser, radius: Double){
        // Approximate degrees of latitude (1/69) and longitude (1/55) per mile.
        val latDegree = radius * 0.0144927536231884
        val longDegree = radius * 0.0181818181818182
        val lowerLat = currentLocation.lat - latDegree
        val lowerLong = currentLocation.long - longDegree
        val greaterLat = currentLocation.lat + latDegree
        val greaterLong = currentLocation.long + longDegree
        val lesserGeopoint = GeoHash(lowerLat, lowerLong, 10)
        val greaterGeopoint = GeoHash(greaterLat, greaterLong, 10)
        lowerLocationGeoHash = lesserGeopoint.toString()
        upperLocationGeoHash = greaterGeopoint.toString()
    }

    @SuppressLint("LongLogTag")
    fun executeQuery() {
        this.query?.get()?.addOnSuccessListener { snapshots ->
            if(snapshots == null) {
                Log.d("Fetching geo home users","SnapShots gathered is corrupt!")
                this.isFetching = false
                return@addOnSuccessListener
            }
            val documents = snapshots.documents
            documents?.let {
                // Store the current fetched details
                if (documents.size < currentQueryLimit) {
                    currentQueryDocumentSnapshot = null
                } else {
                    currentQueryDocumentSnapshot = snapshots.last()
                }
                // Nothing found, or only the current user.
                if(it.count() == 0 || (it.count() == 1 && snapshots.first().id == Shared.currentUser.id)) {
                    if (completionOnNoResults != null) {
                        completionOnNoResults?.invoke()
                    }
                }
                val tempFilteredLocationDoc: MutableList<LocationUser> = mutableListOf()
                for (item in it) {
                        if (!item.exists()) {
                            continue
                        }
                        val locData = item.data!!

                        if (item.id == Shared.currentUser.id) {
                            continue
                        }
                        // A missing or unknown "s" value maps to AllTypes, so such users pass only
                        // when the filter itself is AllTypes.
                        val sexFilterWithString = getSexFilterWithString(locData["s"] as? String)
                        if (!(this.currSexStatus == SexFilterType.AllTypes || this.currSexStatus == sexFilterWithString)) {
                            continue
                        }
                        val locUser = LocationUser()

                        locUser.id = item.id

                        locUser.geoHash = (locData["g"] as? String) ?: ""
                        // "l" holds latitude then longitude; entries without two values are
                        // skipped.
                        val latLong = locData["l"] as? MutableList<Number>
                        if (latLong == null || latLong.count() < 2) {continue}
                        locUser.lat = latLong[0].toDouble(); locUser.long = latLong[1].toDouble()
                        if (!locationDistanceSatisfied(locUser)) {
                            continue
                        }
                        tempFilteredLocationDoc.add(locUser)
                }
                // Cleared before the follow-up calls so that loadMoreUsers is not blocked by this
                // page's own read.
                this.isFetching = false
                if (tempFilteredLocationDoc.size > 0) {
                    loadMSUsersFor(tempFilteredLocationDoc)
                    this.currentFilteredLocationUsersList.addAll(tempFilteredLocationDoc)
                    // Too few matches on this page, so fetch the next one.
                    if (tempFilteredLocationDoc.size < this.currentQueryLimit / 2) {
                        loadMoreUsers()
                    }
                }
                // A full page with no match may be followed by matching users, so fetch the next one.
                else if (currentQueryDocumentSnapshot != null) {
                    loadMoreUsers()
                }
                // Call the stored fetch completion handler that is if there was nothing from above.
                else if (completionOnNoResults != null) {
                    completionOnNoResults?.invoke()
                }
            }
        }?.addOnFailureListener { this.isFetching = false }
    }

    /**
     * Continues the current search from the cursor; it does nothing while a read is pending or
     * after the last page.
     */
    fun loadMoreUsers() {
        if (isFetching) { return }
        val snapshot = currentQueryDocumentSnapshot
        snapshot?: run {
            return
        }
        this.isFetching = true
        // startAfter is chained onto the existing query, so it keeps the geohash range and the
        // limit.
        this.query = this.query?.startAfter(snapshot)
        executeQuery()
    }

    /**
     * Turns each location match into a full user. Cached users are updated and published here, and
     * the others are fetched asynchronously by getUserDetailsWith.
     */
    fun loadMSUsersFor(newlist: MutableList<LocationUser>) {
        newlist.forEach {
            val user = Shared.currentUser.checkToSeeIfUserIsAlreadyAvailable(it.id)
            if(user != null) {
                if(Shared.currentUser.wasUserBlockedWith(it.id)) {user.wasBlocked = true}
                // A user whose age is outside the age filter is dropped only when a date of birth
                // is present; users with an empty dateOfBirth are kept.
                if(!QueryHelper.isAgeBetweenAgeFilter(user.getAgeFromDOB()) && user.dateOfBirth != "") {
                    return@forEach
                }
                user.latitude = it.lat;user.longitude = it.long; user.geoHash = it.geoHash
                // Each accepted user sends its own broadcast, so listeners may refresh once per
                // user.
                Shared.currentUser.homeFetchedUsers.add(user)
                val context = MeroSathiApplication.getContext()
                if (context != null) {
                    val intent = Intent(Constants.didRecieveLocationFilterUser)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
            } else {
                getUserDetailsWith(it)
            }
        }
    }

    /**
     * "m" and "f" map to the single-sex filters; any other value, including null, means AllTypes.
     */
    fun getSexFilterWithString(str: String?): SexFilterType {
        if(str == null) { return SexFilterType.AllTypes }
        return when(str) {
            "m" -> SexFilterType.MaleOnly
            "f" -> SexFilterType.FemaleOnly
            else -> SexFilterType.AllTypes
        }
    }

    /**
     * Measures the real distance with Location.distanceTo and converts the radius at 1609.34
     * metres per mile, so 10 miles allows up to 16093.4 metres.
     */
    fun locationDistanceSatisfied(locationUser: LocationUser): Boolean {
        val locUser = Location("")
        locUser.latitude = locationUser.lat; locUser.longitude = locationUser.long
        val currLocation = Location("")
        currLocation.latitude = this.currentLat; currLocation.longitude = this.currentLong
        val distanceInMeters = locUser.distanceTo(currLocation)
        return distanceInMeters <= ((this.currRadius * 1609.34).toFloat())
    }

    @SuppressLint("LongLogTag")
    fun getUserDetailsWith(locUser: LocationUser) {
        val uid = locUser.id
        // Returns without reading when the current user has no id.
        if (Shared.currentUser.id == "") return
        val currentUser = Shared.currentUser
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("users").document(uid)
        docRef.get()
            .addOnSuccessListener {
                Log.e("User", "${it.data}")
                // toObject gives null for a missing document, and in that case nothing is added.
                val user = it.toObject(MSUser::class.java)
                user?.id = uid
                user?: run {
                    return@addOnSuccessListener
                }
                if(currentUser.wasUserBlockedWith(uid)) {user.wasBlocked = true}
                // Let the action of loading image be done after the user info is fetched from firestore
                user.loadProfileImage {  }
                if(!QueryHelper.isAgeBetweenAgeFilter(user.getAgeFromDOB())) {
                    if(user.dateOfBirth != "") {
                        return@addOnSuccessListener
                    }
                }
                user.latitude = locUser.lat;user.longitude = locUser.long; user.geoHash = locUser.geoHash
                // Let the action of loading image be done after the user info is fetched from firestore
                user.loadProfileImage {  }
                Shared.currentUser.homeFetchedUsers.add(user)
                val context = MeroSathiApplication.getContext()
                if (context != null) {
                    val intent = Intent(Constants.didRecieveLocationFilterUser)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
            }
            .addOnFailureListener { exception ->
                print("get failed with $exception")
            }
    }

}
