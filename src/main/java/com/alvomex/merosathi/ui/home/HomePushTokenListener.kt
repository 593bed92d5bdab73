/*
 * Handles the result of an instance-ID token request. A failed request or an empty token is
 * dropped, and any other token is written to the user's Firestore document. It is then cached in
 * SharedPreferences under the user's id plus "PushToken".
 */
package com.alvomex.merosathi.ui.home

import android.content.Context
import android.content.SharedPreferences
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.model.Shared
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.InstanceIdResult

class HomePushTokenListener(val userId: String) : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        val newPushToken = if (task.isSuccessful) {task.result?.token ?: ""} else ""
        if (newPushToken == "") return
        val key = Shared.currentUser.id + "PushToken"
        val prefs = MeroSathiApplication.context.getSharedPreferences(key, Context.MODE_PRIVATE)
        val editor = prefs?.edit()
        val currentPushToken = prefs?.getString(key, "")

        // The write is skipped only when the new token matches both the cached copy and the token
        // on the in-memory user.
        if (newPushToken == currentPushToken && newPushToken == Shared.currentUser.pushToken) {
            //no updating necessary
        } else {
            val db = FirebaseFirestore.getInstance()
            db.collection("users").document(userId)
                .update(mapOf("pushToken" to newPushToken))
                .addOnCompleteListener { taskUpdate ->
                    val currentUserKey = userId + "PushToken"
                    // This listener runs on both success and failure of the update, so the cache
                    // is written either way.
                    editor?.putString(currentUserKey, newPushToken)
                    editor?.commit()
                }
        }
    }
}
