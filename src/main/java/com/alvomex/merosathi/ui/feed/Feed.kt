/*
 * Builds a feed entry from a Firestore-style map, then loads its author and its rose/fire senders
 * when asked. The constructor copies typed values out of the map; missing or mistyped keys fall
 * back to empty strings, 0.0 or FeedType.none. getAuthorData and getRoseFireData first look for
 * cached data, fall back to a Firestore read, store the result, and then invoke the matching
 * completion callback. Each callback setter also fires at once when its data is already present,
 * so a caller gets the callback whether it is set before or after loading.
 */
package com.alvomex.merosathi.ui.feed

import android.graphics.Bitmap
import android.util.Log

import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.FirebaseFirestore

import unnamed.Constants

class Feed(id: String, dict: Map<String, Any>) {
    var feedId = ""
    var imageUrls: MutableList<String> = mutableListOf()
    var by = ""
    var feedType: FeedType = FeedType.none
    var tUrl = ""
    var vUrl = ""
    var caption = ""
    var captionNeedExpansion = true
    var dateTimeStamp: Double = 0.0
    var videoId: String? = null

    init {
        feedId = id
        // Elements that are not strings are skipped, so a stored list of ["a", 3] yields ["a"].
        val imageUrls = dict["imageUrls"] as? MutableList<Any>
        imageUrls?.forEach {
            if (it is String) {
                this.imageUrls.add(it)
            }
        }
        val by: String? = dict["by"] as? String
        if (by != null) {
            this.by = by
        }
        val type = dict["type"] as? String ?: ""
        this.feedType = getFeedType(type)
        // The value is used only when it arrives as a Double; any other type leaves the timestamp
        // at 0.0.
        val ts = dict["ts"] as? Double
        this.dateTimeStamp = ts ?: 0.0
        this.tUrl = dict["tUrl"] as? String ?: ""
        this.vUrl = dict["vUrl"] as? String ?: ""
        this.caption = dict["info"] as? String ?: ""
        // A missing "id" gives an empty string rather than null, so videoId is non-null right
        // after construction.
        this.videoId = dict["id"] as? String ?: ""
    }

    companion object {
        fun getFeedType(stringVal: String): FeedType {
            // Any unrecognised value, including the empty string used for a missing "type", maps
            // to FeedType.none, so "gif" gives none.
            return when (stringVal) {
                "images" -> FeedType.images
                "youtube" -> FeedType.youtube
                "image" -> FeedType.image
                "video" -> FeedType.video
                else -> FeedType.none
            }
        }
    }

    /**
     * Fires right away when the author is already loaded, so a callback set after loading still
     * runs.
     */
    var authorCompletion: (() -> Unit)? = null
        set(value) {
            field = value
            if (feedByUser != null) {
                authorCompletion?.invoke()
            }
        }

    var feedByUser: MSUser? = null
    var roseFireDataCompletion: (() -> Unit)? = null
        set(value) {
            // Invoked at once only when the senders are already loaded, like authorCompletion.
            field = value
            if (feedRoseFireSenders != null) {
                roseFireDataCompletion?.invoke()
            }
        }

    var feedRoseFireSenders: RoseFireSenders? = null
    var feedImage: Bitmap? = null

    fun getRoseFireData() {
        // Without an id there is no document to read, so the method returns without invoking
        // roseFireDataCompletion.
        if (feedId.isEmpty())
            return
        else {
            val feed = if (SharedFeed.feeds.isEmpty()) {
                null
            } else {
                SharedFeed.feeds.firstOrNull { it.feedId == this.feedId }
            }

            // Reuses senders from a cached feed with the same id.
            if (feed?.feedRoseFireSenders != null) {
                this.feedRoseFireSenders = feed.feedRoseFireSenders
                roseFireDataCompletion?.invoke()
            } else {
                val db = FirebaseFirestore.getInstance()
                val docRef = db.collection(Constants.roseCountRef).document(feedId)

                // The document id is taken from the snapshot, which matches feedId because the
                // read was made by that id.
                docRef.get().addOnSuccessListener {
                    // A feed nobody has reacted to has no document yet; its senders start empty.
                    feedRoseFireSenders = RoseFireSenders(it.id, it.data?.toMap() ?: emptyMap())
                    roseFireDataCompletion?.invoke()
                }
            }
        }
    }


    var profileImage: Bitmap? = null

    fun getAuthorData() {
        // An empty author id leaves feedByUser null and authorCompletion uninvoked.
        if (this.by.isEmpty()) {
            return
        } else {
            // A user already known to MSUser is reused, which avoids a Firestore read.
            val user = MSUser().checkToSeeIfUserIsAlreadyAvailable(this.by)
            if (user != null) {
                this.feedByUser = user
                authorCompletion?.invoke()
            } else {
                val db = FirebaseFirestore.getInstance()
                val docuRef = db.collection("users").document(this.by)
                docuRef.get().addOnSuccessListener {
                    Log.e("User", it.data.toString())
                    // The id is copied from the snapshot because the mapped object does not carry
                    // its document id. If mapping yields null, neither feedByUser nor the callback
                    // is set.
                    val user = it.toObject(MSUser::class.java)
                    user?.id = it.id
                    if (user != null) {
                        if (Shared.currentUser.wasUserBlockedWith(user.id)) {
                            user.wasBlocked = true
                        }

                        feedByUser = user
                        authorCompletion?.invoke()
                    }
                }.addOnFailureListener {
                }
            }
        }
    }
}
