/*
 * Holds shared, mutable state for paging users from the Firestore users collection, and rebuilds
 * the home query from the current filter. setLoadMoreQuery draws an unused rId, may flip the sort
 * direction, then calls setQuery. setQuery picks one of three builders by sexStatus, which writes
 * query, and then merges the current user's fetched users into dumpedMSUsers. setWatchedRidList
 * must run first to fill the rId pool; once the pool is empty, loading more leaves query
 * unchanged.
 */
package com.alvomex.merosathi.model

import com.alvomex.merosathi.ui.filters.FilterStatus
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot

object QueryHelper {
    /**
     * Written only by the three builder methods, and null until one of them runs.
     */
    var query: Query? = null
    var femaleQuery: Query? = null

    /**
     * The bucket matched against the users' rId field; -1 marks an empty pool.
     */
    var rId: Int = 0
    var minAge = 18
    var maxAge = 90
    var direction: Query.Direction = Query.Direction.ASCENDING
    var lastSnapshot: QueryDocumentSnapshot? = null
    var femalseLastSnapshot: QueryDocumentSnapshot? = null
    var dumpedMSUsers = mutableListOf<MSUser>()

    var homeQueryLimit: Long = 15
    var femaleQueryLimit: Long = 7

    val databaseRef = FirebaseFirestore.getInstance().collection("users")


    var notWatchedRidList = mutableListOf<Int>()

    var currentFilterStatus: FilterStatus = FilterStatus()
    var filterDidChange: Boolean = false

    fun setWatchedRidList() {
        // Fills the pool with the 21 values 0 through 20.
        notWatchedRidList = (0..20).toMutableList()
    }

    fun setQuery() {
        // Each call replaces any earlier filter with a new FilterStatus.
        currentFilterStatus = FilterStatus()
        if (currentFilterStatus.isCountryFilterEnabled) {
            // A set country empties the pool, so the next setLoadMoreQuery gets rId -1 and returns
            // early.
            if (currentFilterStatus.currentCountry != "Not Set") {
                notWatchedRidList = mutableListOf()
            }
        }

        when (currentFilterStatus.sexStatus) {
            SexFilterType.MaleOnly -> setMaleQueryWithCountry()
            SexFilterType.FemaleOnly -> setFemaleQueryWithCountry()
            SexFilterType.AllTypes -> setAllSexQueryWithCountry()
        }

        dumpedMSUsers.addAll(Shared.currentUser.homeFetchedUsers)
        // distinctBy keeps the first user for each id, in list order.
        dumpedMSUsers = dumpedMSUsers.distinctBy { it.id }.toMutableList()
        // The shown users stay: a fresh fetch clears them itself, and loading more adds after them.
    }

    fun setMaleQueryWithCountry() {
        query = if (currentFilterStatus.isCountryFilterEnabled) {
            if (currentFilterStatus.currentCountry.isNotEmpty() && currentFilterStatus.currentCountry != "Not Set") {
                databaseRef
                    .whereEqualTo("sex", "Male")
                    .whereEqualTo("country", currentFilterStatus.currentCountry)
                    .limit(homeQueryLimit)
            } else {
                databaseRef
                    .whereEqualTo("sex", "Male")
                    .whereEqualTo("rId", rId)
                    .limit(homeQueryLimit)
            }
        } else {
            databaseRef
                .whereEqualTo("sex", "Male")
                .whereEqualTo("rId", rId)
                .limit(homeQueryLimit)
        }

    }

    fun setFemaleQueryWithCountry() {
        query = if (currentFilterStatus.isCountryFilterEnabled) {
            if (currentFilterStatus.currentCountry.isNotEmpty() && currentFilterStatus.currentCountry != "Not Set") {
                databaseRef
                    .whereEqualTo("sex", "Female")
                    .whereEqualTo("country", currentFilterStatus.currentCountry)
                    .limit(homeQueryLimit)
            } else {
                // Female queries never filter on rId, so the drawn bucket has no effect here.
                databaseRef
                    .whereEqualTo("sex", "Female")
                    .limit(homeQueryLimit)
            }
        } else {
            databaseRef
                .whereEqualTo("sex", "Female")
                .limit(homeQueryLimit)
        }

    }

    fun setAllSexQueryWithCountry() {
        query = if (currentFilterStatus.isCountryFilterEnabled) {
            if (currentFilterStatus.currentCountry.isNotEmpty() && currentFilterStatus.currentCountry != "Not Set") {
                databaseRef
                    .whereEqualTo("country", currentFilterStatus.currentCountry)
                    .limit(homeQueryLimit)
            } else {
                // Ordering by firstName in the drawn direction changes which 15 users the limit
                // returns.
                databaseRef
                    .whereEqualTo("rId", rId)
                    .orderBy("firstName", direction)
                    .limit(homeQueryLimit)
            }
        } else {
            databaseRef
                .whereEqualTo("rId", rId)
                .orderBy("firstName", direction)
                .limit(homeQueryLimit)
        }
    }

    fun setLoadMoreQuery() {
        setRandomRid()
        if (rId == -1) {
            return
        }
        setQueryDirection()
        setQuery()
    }

    fun setRandomRid() {
        if (notWatchedRidList.isEmpty()) {
            rId = -1
            return
        }
        notWatchedRidList.shuffle()
        rId = notWatchedRidList[(0..notWatchedRidList.size - 1).random()]
        // Removing by value uses each bucket once; after 21 draws the list is empty and the next
        // call sets -1.
        notWatchedRidList.remove(rId)
    }

    fun setQueryDirection() {
        val randomForQDirection = (0..1).random() //used for changing direction of query
        // A 1 sets DESCENDING, and a 0 leaves direction as it was.
        if (randomForQDirection == 1) {
            direction = Query.Direction.DESCENDING
        }
    }

    fun isAgeBetweenAgeFilter(age: Int): Boolean {
        // Both bounds are inclusive: with 18 and 90, ages 18 and 90 pass, but 91 fails.
        return (age >= currentFilterStatus.minAge && age <= currentFilterStatus.maxAge)
    }

}
