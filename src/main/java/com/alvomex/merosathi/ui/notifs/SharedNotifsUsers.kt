/*
 * Keeps one in-memory, newest-first list of the signed-in user's notifications, read from the
 * Firestore path notifs/<userId>/notifs. gatherNotifsList starts a live snapshot listener. Its
 * first non-empty result fills the list through parseNotifDocuments and records the paging cursor.
 * Later results add new arrivals at the front. fetchNextBatchNotifs must follow gatherNotifsList,
 * because it continues notifsQuery after lastSnapshot with a one-time read and appends the
 * results. Only reply, love, fire and the four rose types are kept; every other type is dropped.
 */
package com.alvomex.merosathi.ui.notifs

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import unnamed.Constants

object SharedNotifsUsers {

    var currentSelectedNotif: Notifs? = null

    /**
     * Index 0 is the newest item: live arrivals go to the front, while pages go to the end.
     */
    var notifsList: MutableList<Notifs> = mutableListOf()

    /**
     * Page size for the first query and for every later batch; the private setter means nothing
     * outside this object changes it.
     */
    var queryLimit: Long = 20
        private set
    /**
     * Paging cursor; null means no further page, and fetchNextBatchNotifs then returns without
     * calling completion.
     */
    var lastSnapshot: QueryDocumentSnapshot? = null
    var notifsQuery: Query? =  null
    var listener: ListenerRegistration? = null

    fun gatherNotifsList(completion: () -> Unit) {

        // A non-empty list counts as loaded: completion runs at once and no query or listener is
        // started. An empty one starts a listener in place of any earlier one (removed below), so
        // only one adds to the list and its first arrivals reach this call's completion.
        if (notifsList.size > 0) {
            completion()
            return
        }

        // With no user id the method returns without calling completion.
        if (Shared.currentUser.id.isEmpty()) return

        val path = Shared.currentUser.id

        val db = FirebaseFirestore.getInstance()

        //Newest first; later pages continue after lastSnapshot in fetchNextBatchNotifs
        this.notifsQuery =
            db.collection("notifs").document(path).collection("notifs")
                .orderBy("ts", Query.Direction.DESCENDING).limit(queryLimit)

        this.listener?.remove()
        this.listener = this.notifsQuery?.addSnapshotListener { querySnapshot, err ->

            if (err != null || querySnapshot == null || querySnapshot.isEmpty) {
                completion()
                Log.d("notifsList", "Error fetching notifsList: $err")
                return@addSnapshotListener
            }

            // Once the list holds items, each snapshot is handled as an update. Only ADDED changes
            // count, each kept type is inserted at index 0, and each sends its own broadcast.
            if (notifsList.size > 0) {

                for (diff in querySnapshot.documentChanges) {
                    when (diff.type) {
                        DocumentChange.Type.ADDED -> {
                            val document = diff.document
                            val data = document.data
                            val id = document.id
                            var notif = Notifs(id, data)

                            when (notif.notifsType) {
                                NotifType.reply, NotifType.love, NotifType.fire, NotifType.redRose, NotifType.pinkRose, NotifType.yellowRose, NotifType.whiteRose -> {
                                    notifsList.add(0, notif)
                                    LocalBroadcastManager.getInstance(
                                        MeroSathiApplication.context
                                    ).sendBroadcast(Intent(Constants.didReceiveNewNotifUpdate))
                                }
                                else -> {
                                    print("")
                                }
                            }
                        }

                        DocumentChange.Type.MODIFIED -> {
                        }
                        DocumentChange.Type.REMOVED -> {
                        }
                    }
                }
                return@addSnapshotListener
            }

            //To track the last snapshot for paging
            if (querySnapshot.count() < queryLimit) {
                this.lastSnapshot = null
            } else {
                this.lastSnapshot = querySnapshot.last()
            }

            parseNotifDocuments(querySnapshot, completion)

        }
    }

    //Next batch of notifications
    fun fetchNextBatchNotifs(completion: () -> Unit) {

        if (this.lastSnapshot == null) return

        // The reassignment stores the cursor in notifsQuery, so each batch starts after the
        // previous one and still reads at most queryLimit documents.
        this.notifsQuery = this.notifsQuery?.startAfter(this.lastSnapshot!!)

        val notifs = this.notifsQuery?.get()
        notifs?.addOnSuccessListener { querySnapshot ->

            if (querySnapshot == null) {
                Log.d("Fetching Notifs", "SnapShots gathered is corrupt!")
                completion()
                return@addOnSuccessListener
            }

            if (querySnapshot.documents.size < this.queryLimit) this.lastSnapshot =
                null else this.lastSnapshot = querySnapshot.last()
            parseNotifDocuments(querySnapshot, completion)
        }?.addOnFailureListener {
            completion()
        }
    }

    /**
     * Documents with null data are skipped, and kept items are appended in snapshot order.
     * Completion runs once after the loop, even when nothing was added.
     */
    fun parseNotifDocuments(querySnapshot: QuerySnapshot, completion: () -> Unit) {

        Log.d("sth", "count: ${querySnapshot.documents.size}")
        for (document in querySnapshot.documents) {

            if (document.data != null) {
                val data = document.data!!
                val id = document.id
                var notif = Notifs(id, data)

                when (notif.notifsType) {
                    NotifType.reply, NotifType.love, NotifType.fire, NotifType.redRose, NotifType.pinkRose, NotifType.yellowRose, NotifType.whiteRose -> {
                        notifsList.add(notif)
                    }
                    else -> {
                        print("")
                    }
                }
            }
        }
        completion()
    }

}
