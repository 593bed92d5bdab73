/*
 * Keeps the community question feed as shared singleton state. setQuery builds a Firestore query
 * on one category's collection, ordered by "lt" descending and capped at queryLimit.
 * fetchQuestions runs it and stores a cursor, and loadMoreQuestions pages on from that cursor.
 * Both hand the snapshot to parseQuestionsUsing, which keeps only question-type documents, appends
 * them to questions and reports the page. loadQuestionWith checks that list before reading one
 * document by id, and loadMoreQuestions depends on a prior fetchQuestions for query and
 * lastSnapshot.
 */
package com.alvomex.merosathi.ui.community

import android.util.Log

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import unnamed.Constants

object SharedQuestions {
    /**
     * Page size and the more-pages test together: a page of 20 documents keeps a cursor, while a
     * page of 13 clears it and ends paging.
     */
    val queryLimit: Long = 20
    var query: Query? = null
    /**
     * Grows with every parsed page and is never cleared here; loadQuestionWith searches it by id.
     */
    var questions = mutableListOf<AQuestion>()
    /**
     * The paging cursor; null means there is no further page to request.
     */
    var lastSnapshot: QueryDocumentSnapshot? = null
    var category = CategoryType.general
    //For new question
    var newAskedQuestion: AQuestion? = null

    //Question to reply answer
    var replyQuestion: AQuestion? = null

    var detailAnswerQuestion: AQuestion? = null

    //Question to be used for updating answer
    var editReplyAnswerToQuestion: AQuestion? = null

    //Answer to be edited
    var editReplyAnswer: AnAnswer? = null
    fun setQuery(categoryType: CategoryType) {
        val collectionName = getCollectionNameFor(categoryType)

        this.category = categoryType
        val db = FirebaseFirestore.getInstance()
        // A fresh query on each call drops any startAfter cursor from earlier paging, so a new
        // fetch starts again from the greatest lt.
        this.query = db.collection(collectionName)
                .orderBy("lt", Query.Direction.DESCENDING)//Greatest lt on top.
                .limit(queryLimit)
    }

    fun getCollectionNameFor(categoryType: CategoryType): String {
        // Any category not matched below falls back to the general questions collection.
        var collectionName = Constants.communityQuestions
        when (categoryType) {
            CategoryType.confessions -> collectionName = Constants.communityConfessionQuestions
            CategoryType.AMA -> collectionName = Constants.communityAMAQuestions
            CategoryType.adult -> collectionName = Constants.communityAdultQuestions
            else -> {}
        }
        return collectionName
    }

    fun fetchQuestions(categoryType: CategoryType,
                       completion: (success: Boolean, questionsReceived: List<AQuestion>) -> Unit) {
        setQuery(categoryType)
        this.query?.get()
                ?.addOnSuccessListener {
                    if (it == null) {
                        //Error
                        Log.d("Fetching Questions", "SnapShots gathered is corrupt!")
                        completion(false, mutableListOf())
                        return@addOnSuccessListener
                    }

                    //When we get less than the limit
                    if (it.documents.size < queryLimit) {
                        lastSnapshot = null
                    } else {
                        // In descending order the last document has the smallest lt, so it becomes
                        // the startAfter anchor for the next page.
                        lastSnapshot = it.last()
                    }
                    parseQuestionsUsing(it, completion)
                }
                ?.addOnFailureListener {
                    completion(false, mutableListOf())
                }
    }

    fun parseQuestionsUsing(querySnapshot: QuerySnapshot,
                            completion: (success: Boolean, questionsReceived: List<AQuestion>) -> Unit) {
        val questionsReceived = mutableListOf<AQuestion>()
        querySnapshot.documents.forEach {

            if (it.data != null) {
                val data = it.data!!.toMap()
                val id = it.id
                val aQuestion = AQuestion(id, data)
                // Uses the shared category last set by setQuery, not a value passed in.
                aQuestion.category = this.category
                //Check if its a question type
                if (aQuestion.type == DataType.question) {
                    //Reads topAnswer through its getter
                    aQuestion.getTopAnswer()
                    questionsReceived.add(aQuestion)
                    // Non-question documents are dropped here but were already counted in the
                    // page-size check, so a full page may add fewer than 20 questions.
                    questions.add(aQuestion)
                }
            }
        }
        // Reports success even when the page held no question documents.
        completion(true, questionsReceived)
    }

    fun loadMoreQuestions(completion: (success: Boolean, questionsReceived: List<AQuestion>) -> Unit) {
        // With no cursor there is nothing more to load: completion gets an empty page, so the
        // caller's loading flag is cleared.
        val lastSnapshot = lastSnapshot ?: return completion(false, mutableListOf())
        // Replacing the stored query means the next call pages on from this cursor.
        this.query = query?.startAfter(lastSnapshot)
        this.query?.get()
                ?.addOnSuccessListener {
                    if (it == null) {
                        //Error
                        Log.d("Fetching Questions", "SnapShots gathered is corrupt!")
                        completion(false, mutableListOf())
                        return@addOnSuccessListener
                    }

                    //When we get less than the limit
                    if (it.documents.size < queryLimit) {
                        this.lastSnapshot = null
                    } else {
                        this.lastSnapshot = it.last()
                    }
                    parseQuestionsUsing(it, completion)
                }
    }

    /**
     * Answers from the in-memory list when possible and only reads Firestore on a miss.
     */
    fun loadQuestionWith(id: String, categoryType: CategoryType, completion: (question: AQuestion?) -> Unit) {
        val loadedQuestion = questions.find {
            it.id == id
        }
        loadedQuestion?.let {
            completion(it)
        }?: run {
            val db = FirebaseFirestore.getInstance()
            val collectionName = CategoryTypeHelper.getCollectionNameFor(categoryType)
            val ref = db.collection(collectionName).document(id)
            ref.get()
                    .addOnSuccessListener {
                        if(it.data != null){
                            val data = it.data!!.toMap()
                            val qid = it.id
                            val aQuestion = AQuestion(qid, data)
                            // The category comes from the argument, so it need not match the
                            // shared category field.
                            aQuestion.category = categoryType

                            //Check if its a question type
                            if (aQuestion.type == DataType.question) {
                                aQuestion.getTopAnswer()
                                // A question fetched here is not added to questions, so repeated
                                // lookups read Firestore again.
                                completion(aQuestion)
                            } else {
                                // A document that exists but is not a question resolves to null,
                                // the same as a missing one.
                                completion(null)
                            }
                        }else{
                            completion(null)
                        }
                    }.addOnFailureListener {
                        completion(null)
                    }
        }

    }
}
