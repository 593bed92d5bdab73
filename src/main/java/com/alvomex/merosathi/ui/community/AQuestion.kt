/*
 * Models one community question and loads its answers from Firestore. The constructor fills the
 * fields from a document map, and the remaining methods read that question's answers
 * subcollection. loadAnswer fetches the first page of up to queryLimit answers and stores the
 * query and a paging cursor. loadMoreAnswers depends on that stored state to fetch the next page.
 * Both feed parseAnswersUsing, which adds new answers to allAnswers. getTopAnswer resolves
 * displayAnswer from allAnswers or with a single-document read.
 */
package com.alvomex.merosathi.ui.community

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import unnamed.Constants

class AQuestion {

    /**
     * Cursor for the next page; null means there is no next page, or nothing has been loaded yet.
     */
    var lastSnapshot: QueryDocumentSnapshot? = null
    lateinit var id: String
    var posterName: String? = ""
    var posterNickName: String? = ""
    var authorId: String? = ""
    var question: String? = ""
    /**
     * Passed to every AnAnswer built here before its getAuthorData call.
     */
    var authorCompletion: (()-> Unit)? = null
    var displayAnswer: AnAnswer? = null
    // Runs right away when an answer to display is already loaded
    var answerCompletion: (() -> Unit)? = null
        set(value) {
            field = value
            if (displayAnswer != null) {
                field?.invoke()
            }
        }
    var timeStamp: Double? = 0.0
    var latestTimeStamp: Double? = 0.0
    var numberOfAnswers: Double? = 0.0
    var subscriptionLists: MutableList<String> = mutableListOf()
    var type: DataType = DataType.question
    var displayAnswerId: String? = ""
    var linkSharedUrl: String? = ""
    var captionForSharedUrl: String? = ""
    /**
     * Holds each answer id at most once, because parseAnswersUsing skips ids already present.
     */
    var allAnswers: MutableList<AnAnswer> = mutableListOf()
    var category: CategoryType = CategoryType.general
    /**
     * Set by loadAnswer; loadMoreAnswers only advances it with startAfter, so it does nothing
     * until loadAnswer has run.
     */
    var query: Query?  = null
    val queryLimit: Long = 10

    /**
     * Reads short keys from the map. A missing or wrongly typed key leaves that field null, not
     * the empty default.
     */
    constructor(id: String, dict: Map<String, Any>) {
        this.id = id
        posterName = dict["fn"] as? String
        posterNickName = dict["nn"] as? String
        authorId = dict["by"] as? String
        question = dict["q"] as? String
        timeStamp = dict["ts"] as? Double
        latestTimeStamp = dict["lt"] as? Double
        numberOfAnswers = dict["n"] as? Double
        displayAnswerId = dict["aid"] as? String

        // Any "t" value other than "s", including a missing one, is treated as a question.
        this.type = DataType.question
        val value = dict["t"] as? String
        if (value == "s") {
            this.type = DataType.sharedItem
        }
        linkSharedUrl = dict["l"] as? String
        captionForSharedUrl = dict["c"] as? String
    }


    fun getTopAnswer() {
        val topAnswerId = displayAnswerId ?: return
        if(topAnswerId.isEmpty()) {
            return
        }

        // Once any answers are loaded, only the local list is searched. If the id is not found
        // there, displayAnswer stays unchanged and no read is made; answerCompletion is not
        // invoked on this path.
        if(allAnswers.size > 0) {
            val answer = allAnswers.filter { an -> an.id == displayAnswerId }.firstOrNull()
            if(answer != null) {
                this.displayAnswer = answer
            }
            return
        }


        val collectionName = CategoryTypeHelper.getCollectionNameFor(category)
        // Access a Cloud Firestore instance
        val db = FirebaseFirestore.getInstance()
        // Reads the document at collection/question id/communityAnswers/displayAnswerId.
        val answerReference =  db.collection(collectionName).document(id).collection(Constants.communityAnswers).document(displayAnswerId!!)
        answerReference.get().addOnSuccessListener { document ->
            if (document.data != null) {
                val dict = document.data!!.toMap()
                val id = document.id
                val answer = AnAnswer(id, dict)
                answer.questionId = this.id
                answer.authorCompletion = authorCompletion
                answer.getAuthorData()
                displayAnswer = answer
                answerCompletion?.invoke()
            } else {
                // Clearing the id makes later getTopAnswer calls return early instead of reading
                // again.
                displayAnswerId = ""
            }
        }
    }
    /**
     * Fetches the newest answers first, by "ts" descending, and returns at most 10 per page.
     */
    fun loadAnswer(completion: (Boolean) -> Unit) {
        val collectionPath = CategoryTypeHelper.getCollectionNameFor(this.category)
        this.query= FirebaseFirestore.getInstance().collection(collectionPath).document(this.id).collection(
            Constants.communityAnswers).orderBy("ts", Query.Direction.DESCENDING).limit(queryLimit)
        this.query?.get()?.addOnSuccessListener {querySnapShot ->
            if (querySnapShot == null) {
                Log.d("Fetching Questions", "SnapShots gathered is corrupt!")
                completion(false)
                return@addOnSuccessListener
            }

            // A page smaller than the limit means there is nothing more to load
            if (querySnapShot.documents.size < queryLimit){
                this.lastSnapshot = null
            } else {
                // When a page is exactly full (10 of 10), the cursor is kept. The next call may
                // then return 0 documents and set it to null.
                this.lastSnapshot = querySnapShot.last()
            }
            parseAnswersUsing(querySnapShot, completion)
        }?.addOnFailureListener {
            completion(false)
        }
    }

    fun loadMoreAnswers(completion: (Boolean) -> Unit) {
        // With no cursor, this returns without calling completion.
        val elgibleSnapShot = this.lastSnapshot ?: return

        // Replaces the stored query, so each call moves one page further on.
        this.query = this.query?.startAfter(elgibleSnapShot)
        this.query?.get()?.addOnSuccessListener {querySnapShot ->
            if (querySnapShot == null) {
                Log.d("Fetching Questions", "SnapShots gathered is corrupt!")
                completion(false)
                return@addOnSuccessListener
            }

            if (querySnapShot.documents.size < queryLimit){
                this.lastSnapshot = null
            } else {
                this.lastSnapshot = querySnapShot.last()
            }
            parseAnswersUsing(querySnapShot, completion)
        }?.addOnFailureListener {
            completion(false)
        }
    }

    /**
     * Creates an AnAnswer for each document whose id is not yet in allAnswers. For each one, it
     * starts an author fetch and invokes answerCompletion.
     */
    fun parseAnswersUsing(querySnapShot: QuerySnapshot, completion: (Boolean) -> Unit) {
        val documents = querySnapShot.documents

        for (document in documents) {
            if (document.data != null) {
                val dict = document.data!!.toMap()
                val id = document.id
                val existingAnswer = this.allAnswers.filter { an -> an.id == id }.firstOrNull()
                if(existingAnswer == null) {
                    val answer = AnAnswer(id, dict)
                    answer.questionId = this.id
                    answer.authorCompletion = authorCompletion
                    answer.getAuthorData()
                    // Invoked once per new answer, before that answer is added to allAnswers.
                    answerCompletion?.invoke()
                    this.allAnswers.add(answer)
                }
            }
        }
        // Reports true even when every document was a duplicate or the page was empty.
        completion(true)
    }
}
