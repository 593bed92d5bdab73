/*
 * Holds app-wide feed paging state and turns rose and fire taps into Firestore writes. fetchFeeds
 * reads the newest page and loadMoreFeeds continues from the cursor left in lastSnapshot. Both
 * hand the page to parseFeedsUsing, which keeps only image posts. The tap handlers change the
 * feed's in-memory sender lists, write the reaction document, notify the author when a reaction is
 * added, and call back without waiting for the server.
 */
package com.alvomex.merosathi.ui.feed

import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import unnamed.Constants
import java.util.Date

object SharedFeed {

    val queryLimit = 20L
    var query = FirebaseFirestore.getInstance().collection(Constants.feedsRef)
        .orderBy("ts", Query.Direction.DESCENDING)
        .limit(queryLimit)
    /**
     * This is the cursor for the next page: the last document of a full page, or null once a short
     * page shows there is nothing more.
     */
    var lastSnapshot: QueryDocumentSnapshot? = null
    var feeds: MutableList<Feed> = ArrayList()

    var notifFeed: Feed? = null


    fun fetchFeeds(completion: (success: Boolean, feeds: List<Feed>) -> Unit) {
        query.get().addOnSuccessListener { querySnapshot ->
            if (querySnapshot == null) {
                completion(false, ArrayList())
                return@addOnSuccessListener
            }

            // A full page of 20 keeps its last document as the cursor. A page of 7 clears it,
            // which stops loadMoreFeeds.
            if (querySnapshot.documents.count().toLong() < queryLimit) {
                lastSnapshot = null
            } else {
                lastSnapshot = querySnapshot.last()
            }

            parseFeedsUsing(querySnapshot, completion)
        }
    }

    fun parseFeedsUsing(
        querySnapshot: QuerySnapshot,
        completion: (success: Boolean, feeds: List<Feed>) -> Unit
    ) {

        val feeds: MutableList<Feed> = ArrayList()

        querySnapshot.documents.forEach { documentSnapshot ->

            documentSnapshot.data?.let { data ->
                val feed = Feed(documentSnapshot.id, data.toMap())
                // Posts that are not of the image or images type are dropped, so a page can come
                // back with fewer feeds than documents read.
                if (!(feed.feedType == FeedType.image || feed.feedType == FeedType.images)) {
                    return@let
                }
                feed.getAuthorData()
                feed.getRoseFireData()

                feeds.add(feed)
                // Each kept feed is also appended to the shared feeds list, which nothing here
                // clears.
                this.feeds.add(feed)
            }
        }
        completion(true, feeds)
    }

    fun loadMoreFeeds(completion: (success: Boolean, feeds: List<Feed>) -> Unit) {
        // With no cursor, either before the first fetch or after the last page, it returns without
        // calling completion.
        val lastSnapshot = lastSnapshot ?: return
        // Each page starts after the saved cursor; the shared query keeps none, so fetchFeeds
        // still starts from the newest.
        val query = query.startAfter(lastSnapshot)
        query.get().addOnSuccessListener { querySnapshot ->
            if (querySnapshot == null) {
                completion(false, ArrayList())
                return@addOnSuccessListener
            }

            if (querySnapshot.documents.count().toLong() < queryLimit) {
                this.lastSnapshot = null
            } else {
                this.lastSnapshot = querySnapshot.last()
            }

            parseFeedsUsing(querySnapshot, completion)
        }
    }

    fun handleRoseTapped(feed: Feed, completion: () -> Unit) {

        // Without a feed id or a signed-in user id, it returns without calling completion.
        if (feed.feedId.isEmpty() || Shared.currentUser.id.isEmpty()) {
            return
        }

        val ref = FirebaseFirestore.getInstance().collection(Constants.roseCountRef)
            .document(feed.feedId)

        // A tap toggles the reaction. A user who already sent a rose of any colour is removed, but
        // only from the red list and the r field.
        if (feed.feedRoseFireSenders?.didSendRoseBy(Shared.currentUser.id) == true) {
            //If I have already sent a rose, delete my id
            feed.feedRoseFireSenders?.redSenders?.remove(Shared.currentUser.id)
            ref.update("r", FieldValue.arrayRemove(Shared.currentUser.id))
            completion()
            return
        }

        //add my id
        feed.feedRoseFireSenders?.redSenders?.add(Shared.currentUser.id)

        // The local red list changes before this write. If the reaction document does not exist
        // yet, the NOT_FOUND failure creates it with this user as the only red sender.
        ref.update("r", FieldValue.arrayUnion(Shared.currentUser.id))
            .addOnFailureListener { exception ->
                if ((exception as FirebaseFirestoreException).code.name == "NOT_FOUND") {
                    val map = HashMap<String, Any>()
                    map["r"] = listOf(Shared.currentUser.id)
                    ref.set(map)
                }
            }

        // Only adding a rose notifies the author. An unknown author becomes an empty id, which
        // sendNotif skips.
        sendNotif(FeedReactType.redRose, feed.feedId, feed.feedByUser?.id ?: "")
        completion()
    }

    fun handleFireTapped(feed: Feed, completion: () -> Unit) {

        if (feed.feedId.isEmpty() || Shared.currentUser.id.isEmpty()) {
            return
        }

        val ref = FirebaseFirestore.getInstance().collection(Constants.roseCountRef)
            .document(feed.feedId)
        // This is the same toggle on the fire list and the f field, with the same
        // create-on-NOT_FOUND fallback; completion runs once at the end for both paths.
        if (feed.feedRoseFireSenders?.didSendFireBy(Shared.currentUser.id) == true) {
            //If I have already sent a fire, delete my id
            feed.feedRoseFireSenders?.fireSenders?.remove(Shared.currentUser.id)
            ref.update("f", FieldValue.arrayRemove(Shared.currentUser.id))

        } else {
            //add my id
            feed.feedRoseFireSenders?.fireSenders?.add(Shared.currentUser.id)

            ref.update("f", FieldValue.arrayUnion(Shared.currentUser.id))
                .addOnFailureListener { exception ->
                    if ((exception as FirebaseFirestoreException).code.name == "NOT_FOUND") {
                        val map = HashMap<String, Any>()
                        map["f"] = listOf(Shared.currentUser.id)
                        ref.set(map)
                    }
                }
            sendNotif(FeedReactType.fire, feed.feedId, feed.feedByUser?.id ?: "")
        }

        completion()
    }


    /**
     * Adds one document to the notifs subcollection under notifs/{author id}, storing the type as
     * "fire" or "redRose".
     */
    private fun sendNotif(type: FeedReactType, feedId: String, feedByUserId: String) {
        if (feedByUserId.isEmpty()) {
            return
        }

        val firestoreNotifs = FirebaseFirestore.getInstance()
            .collection("notifs")
            .document(feedByUserId)
            .collection("notifs")

        // Integer division turns milliseconds into whole seconds, so 12_345 ms becomes 12, stored
        // as 12.0.
        val date = Date().time / 1000

        val name = Shared.currentUser.fullName()
        firestoreNotifs.add(
            hashMapOf(
                "t" to if (type == FeedReactType.fire) "fire" else "redRose", //type
                "ts" to date.toDouble(),
                "by" to Shared.currentUser.id, //the user who reacted
                "fid" to feedId, //feed id
                "n" to name
            )
        )
    }

    /**
     * Loads one post by id without the image-type filter. A document with no data gives null at
     * once.
     */
    fun getFeedWithId(id: String, completion: (feed: Feed?) -> Unit) {

        FirebaseFirestore.getInstance().collection(Constants.feedsRef)
            .document(id)
            .get().addOnSuccessListener { documentSnapshot ->
                documentSnapshot.data?.let { data ->
                    Feed(documentSnapshot.id, data.toMap()).apply {

                        this.getRoseFireData()

                        // The feed reaches completion only through this hook, so the caller gets
                        // it when roseFireDataCompletion is invoked, not when the document
                        // arrives.
                        this.roseFireDataCompletion = {
                            completion(this)
                        }
                    }

                } ?: kotlin.run {
                    completion(null)
                }
            }
    }
}
