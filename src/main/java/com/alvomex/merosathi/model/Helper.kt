/*
 * Gathers app-wide helpers in one singleton: JPEG compression, a Google Cloud Vision SafeSearch
 * check for images, report and block flows built on MaterialDialog, bottom-navigation badges, ad
 * and name-change throttling, and small formatting routines. The report and block methods read the
 * signed-in user from Shared.currentUser and write to Firestore without waiting for the result.
 * They also keep local records in SharedPreferences as comma-joined id lists, which the matching
 * isAlreadyReported checks read back. Counters and timestamps for interstitial ads and the
 * name-change window also live in SharedPreferences, with limits taken from
 * RemoteConfigController. scanImage posts its request asynchronously, and its outcome reaches the
 * caller only through its callbacks, via handleResponse.
 */
package com.alvomex.merosathi.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.Service.RemoteConfigController
import com.alvomex.merosathi.ui.community.AQuestion
import com.alvomex.merosathi.ui.feed.Feed
import com.alvomex.merosathi.ui.feed.SharedFeed
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.gson.Gson
import com.squareup.okhttp.Callback
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import com.squareup.okhttp.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import unnamed.Constants

object Helper {

    /**
     * Size limit in kilobytes for compressBitmap. It starts at 200 and is overwritten whenever the
     * remote value is positive, so the last remote value stays in effect for later calls.
     */
    var imageQualitySize = 200

    fun compressBitmap(imageBitMap : Bitmap, byteOutputStream : ByteArrayOutputStream) {

        // A zero or negative remote value keeps the current limit.
        if ( RemoteConfigController.remoteConfig.imageQualitySize > 0 ) {
            imageQualitySize = RemoteConfigController.remoteConfig.imageQualitySize.toInt()
        }
        // Limit in bytes, for example 200 * 1024 = 204800.
        val max = imageQualitySize * 1024
        var quality = 100

        // Lower the JPEG quality in steps of 5 until the output is below the size limit, or
        // quality 0 has been tried
        do {
            // Reset discards the previous attempt, so the stream ends up holding only the last
            // encoding, which is what the caller reads after return. For example, against a 200 KB
            // limit, if quality 100 gives 300 KB and 95 gives 190 KB, the loop stops after the
            // second pass with the quality 95 output in the stream. At most 21 passes run, from
            // quality 100 down to 0.
            byteOutputStream.reset()
            imageBitMap.compress(Bitmap.CompressFormat.JPEG, quality, byteOutputStream)
            val size = byteOutputStream.toByteArray().size
            quality -= 5

        } while (size >= max && quality >= 0)

    }

    /**
     * Likelihood names as the Vision API writes them in a SafeSearch annotation; hasError counts
     * only LIKELY and VERY_LIKELY as a match.
     */
    val VERY_UNLIKELY = "VERY_UNLIKELY"
    val VERY_LIKELY = "VERY_LIKELY"
    val LIKELY = "LIKELY"

    /**
     * Encodes the bitmap as JPEG at quality 50, Base64-encodes it into a SAFE_SEARCH_DETECTION
     * request and posts it asynchronously. onCompletion runs when no category is flagged, and
     * onError receives a message otherwise. OkHttp runs the callback on its own worker thread, so
     * both lambdas are invoked off the main thread and must post any UI work themselves.
     */
    fun scanImage(imageBitMap: Bitmap, onCompletion: () -> Unit, onError: (String) -> Unit) {

        val baos = ByteArrayOutputStream()
        imageBitMap.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        val imageInBytesArray = baos.toByteArray()



        val client = OkHttpClient()
        val JSON = MediaType.parse("application/json; charset=utf-8")


        // java.util.Base64 exists only from API 26. Older devices use android.util.Base64, whose
        // DEFAULT flag inserts line breaks into the output, while the java encoder emits one
        // unbroken string.
        val imageContentHeaderBody = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ScanImageContentHeaderBody(Base64.getEncoder().encodeToString(imageInBytesArray))

        }else{
            ScanImageContentHeaderBody(android.util.Base64.encodeToString(imageInBytesArray, android.util.Base64.DEFAULT))
        }

        val featureHeaderBody = ArrayList<ScanImageFeatureHeaderBody>()
        featureHeaderBody.add(ScanImageFeatureHeaderBody("SAFE_SEARCH_DETECTION", 10))

        // The nesting gives the JSON {"requests": {"image": {"content": ...}, "features":
        // [{"type": "SAFE_SEARCH_DETECTION", "maxResults": 10}]}}, with the keys taken by Gson
        // from the data class property names.
        val imageHeaderBody = ScanImageHeaderBody(imageContentHeaderBody, featureHeaderBody)
        val scanImageHeaderBody = ScanImageRequestHeaderBody(imageHeaderBody)


        val postedJsonString = Gson().toJson(scanImageHeaderBody)

        val postedbody = RequestBody.create(JSON, postedJsonString)


        // The endpoint is read from the system property merosathi.visionUrl and falls back to the
        // literal default when the property is unset.
        val request = Request.Builder()
            .url(System.getProperty("merosathi.visionUrl", "https://vision.googleapis.com/v1/images:annotate?key=YOUR_API_KEY"))
            .addHeader ("content-type","application/json")
            .post(postedbody)
            .build()


        val callback = object : Callback {

            override fun onResponse(response: Response?) {
                // A null response or body yields a null string, for which Gson returns null; the
                // check below catches that case.
                val stringResponse = response?.body()?.string()

                val responseBody = Gson().fromJson(stringResponse, ScanImageResponseBody::class.java)
                // An error reply or an empty body carries no responses list.
                if (responseBody?.responses == null) return onError("Image scanning failed!")

                handleResponse(responseBody, onCompletion, onError)

            }

            override fun onFailure(request: Request?, e: IOException?) {

                // A network failure passes the request's toString() text to onError rather than a
                // user-facing message.
                onError(request.toString())
            }

        }

        client.newCall(request).enqueue(callback)
    }


    /**
     * Only the first entry of responses is examined, since scanImage sends a single image per
     * request; an empty list reports the generic failure message.
     */
    fun handleResponse(scanImageResponseBody: ScanImageResponseBody, onCompletion: () -> Unit, onError: (String) -> Unit) {

        if (scanImageResponseBody.responses.size > 0) {

            // A response that holds an error instead of an annotation counts as a failed scan.
            val errorMessage = scanImageResponseBody.responses[0].safeSearchAnnotation?.hasError() ?: "Image scanning failed!"

            if (errorMessage != "") {
                onError(errorMessage)

            }else{
                onCompletion()
            }

        }else{
            onError("Image scanning failed!")
        }

    }


    /**
     * Mirrors the Vision response JSON for Gson. Only the fields read here are declared, and Gson
     * ignores any other JSON keys.
     */
    data class ScanImageResponseBody(val responses : ArrayList<ScanImageSafeSearchAnnotationObject>)

    data class ScanImageSafeSearchAnnotationObject(val safeSearchAnnotation : ScanImageSafeSearchAnnotation)

    /**
     * Each field holds a likelihood name such as LIKELY. Fields absent from the JSON stay null and
     * match none of the checks in hasError.
     */
    data class ScanImageSafeSearchAnnotation(val spoof : String,
                                             val medical : String,
                                             val adult : String,
                                             val violence : String) {

        // Spoof likelihood is not checked
        fun hasError(): String {

            // Categories are checked in the order adult, violence, medical, and only the first
            // match is reported. For example, adult "POSSIBLE" with violence "VERY_LIKELY" returns
            // the violent-content message.
            if (adult == LIKELY || adult == VERY_LIKELY) {
                return  "Image submitted contains explicit adult content."
            } else if (violence == LIKELY || violence == VERY_LIKELY) {
                return "Image submitted contains violent content."
            }else if(medical == LIKELY || medical == VERY_LIKELY) {
                return "Image submitted contains graphic medical imagery."
            }
            return ""
        }


    }





    /**
     * Request body classes serialized by Gson in scanImage; their property names become the JSON
     * keys, so renaming one changes the request sent.
     */
    data class ScanImageRequestHeaderBody(val requests : ScanImageHeaderBody)

    data class ScanImageHeaderBody(val image : ScanImageContentHeaderBody,
                                   val features : ArrayList<ScanImageFeatureHeaderBody>)

    data class ScanImageContentHeaderBody(val content: String)

    data class ScanImageFeatureHeaderBody(val type : String,
                                          val maxResults : Int)






    /**
     * Underlines two fixed character ranges of Constants.agreeToTermsAndPolicy, 38 to 50 and 55 to
     * 69, with each end exclusive.
     */
    fun getTermsPolicyString(): SpannableString {

        val sb = StringBuilder()

        sb.append(Constants.agreeToTermsAndPolicy)

        val s = SpannableString(sb)

        /**
         * The offsets are tied to the exact wording of the constant and must move if the text
         * changes. A text shorter than 69 characters makes setSpan throw
         * IndexOutOfBoundsException.
         */
        s.setSpan(UnderlineSpan(), 38, 50, 0)
        s.setSpan(UnderlineSpan(), 55, 69, 0)

        return s
    }

    /**
     * Wraps text in a font tag for HtmlCompat.fromHtml. The text is inserted as-is, so it must not
     * contain HTML markup characters.
     */
    private fun colorTheString(string: String, color: String) = "<font color='$color'>$string</font>"



    /**
     * Shows a list of report reasons for a community question. Items 0 to 2 report at once with a
     * fixed reason, item 3 opens the free-text dialog, and item 4 only closes. Callers check
     * isCommunityPostAlreadyReported first, because reporting again appends the same id to the
     * local list a second time.
     */
    fun showReportDialogForCommunityPost(question: AQuestion, context: Context) {

        val reportHarassment = "Harrassment"
        val reportSpam = "Spam"
        val reportInapp = "Inappropriate Content"
        val customReason = "Other reasons"

        // The order of this list must match the when branches below. The free-text item is a plain
        // string and so keeps the default text color.
        val reportTypesList = listOf(HtmlCompat.fromHtml(colorTheString(reportHarassment,"#1E82FF"), HtmlCompat.FROM_HTML_MODE_LEGACY),
                                    HtmlCompat.fromHtml(colorTheString(reportSpam,"#1E82FF"), HtmlCompat.FROM_HTML_MODE_LEGACY),
                                    HtmlCompat.fromHtml(colorTheString(reportInapp, "#1E82FF"), HtmlCompat.FROM_HTML_MODE_LEGACY),
                                    customReason,
                                    HtmlCompat.fromHtml(colorTheString("Cancel",  "#B7391F"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                                    )


        MaterialDialog(context).show {
            cornerRadius(16F)
            title(text = "Reason Question")
            message(text = "This user has in appropriately:")
            // Items are matched by their position in reportTypesList
            listItems(items = reportTypesList) { _, index, _ ->

                when(index) {
                    0 -> {
                        reportCommunityPost(reportHarassment, question, context)
                    }

                    1 -> {
                        reportCommunityPost(reportSpam, question, context)
                    }

                    2 -> {
                        reportCommunityPost(reportInapp, question, context)
                    }

                    3 -> {
                        dismiss()
                        showReportOtherReasonsForCommunityPost(question, context)
                    }

                    4 -> {
                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * Sends a report with the typed text as the reason. Input is capped at 100 characters, and
     * texts of 10 characters or fewer are dropped without sending anything.
     */
    private fun showReportOtherReasonsForCommunityPost(question: AQuestion, context: Context) {
        MaterialDialog(context)
            .show {
                cornerRadius(16F)
                title(text = "Other reasons to report this post")
                input(hint = "reason in 20..100 characters", maxLength = 100) { _, text ->

                    if (text.length > 10) {
                        val reason = text.toString()
                        reportCommunityPost(reason, question, context)
                    }
                }

                val cancelColored = colorTheString("Cancel",  "#B7391F")
                val cancelWithHTML = HtmlCompat.fromHtml(cancelColored, HtmlCompat.FROM_HTML_MODE_LEGACY)

                positiveButton(text = "Submit")
                negativeButton(text = cancelWithHTML) {
                    dismiss()
                }

            }
    }

    /**
     * Writes to Firestore first, then records the question id locally, then confirms with a
     * dialog. The Firestore write is not awaited, so the confirmation shows even if the write
     * later fails.
     */
    fun reportCommunityPost(reason: String, question: AQuestion, context: Context) {

        val currentUserId = Shared.currentUser.id
        val currentUserName = Shared.currentUser.firstName
        val reportedDocId = question.id


        // One document per reported question, shared by every reporter.
        val reportRef = FirebaseFirestore.getInstance().collection("reportQuestion").document(reportedDocId)


        // The field name is the current Unix time in seconds, so each report becomes its own
        // field. Two reports of the same question within one second share a name, and the later
        // one replaces the earlier.
        val date = Date().time / 1000

        val dateStr = date.toString()

        val report = hashMapOf(dateStr to "$currentUserName($currentUserId) reported: $reason")

        // Merge keeps the fields already in the document; a plain set would replace the earlier
        // reports.
        reportRef.set(report, SetOptions.merge())

        // Preferences come from the application context, while the dialog uses the context that
        // was passed in.
        val sharedPref = MeroSathiApplication.getContext().getSharedPreferences("ReportedQuestionsByMe", Context.MODE_PRIVATE)

        val editor = sharedPref?.edit()
        val value = sharedPref?.getString("ReportedQuestionsByMe", "")
        // Ids are stored comma-joined: "" becomes "q1", then "q1,q2". The first id is written
        // without a leading comma, so split(",") yields no empty entry.
        if (value == "" ) {
            editor?.putString("ReportedQuestionsByMe", reportedDocId)
            // commit writes synchronously on the calling thread and returns once the value is
            // stored, unlike apply.
            editor?.commit()
        }else{
            editor?.putString("ReportedQuestionsByMe", value + "," + reportedDocId)
            editor?.commit()
        }

        MaterialDialog(context).show {
            cornerRadius(16F)
            title(text = "Reported successfully!")
            message(text = "Post was reported, we will look into the matter and take action asap as required!")
        }
    }

    /**
     * Returns true, and also shows an "already reported" dialog, when the id is in the local list.
     * Matching compares whole ids after splitting on commas, so "q1" does not match "q12". Only
     * reports made on this device are known.
     */
    fun isCommunityPostAlreadyReported(question: AQuestion, context: Context): Boolean {

        val sharedPref = MeroSathiApplication.getContext().getSharedPreferences("ReportedQuestionsByMe", Context.MODE_PRIVATE)
        val value = sharedPref?.getString("ReportedQuestionsByMe", "")

        if (value != "") {
            val reported = value?.split(",")

            return if (reported?.contains(question.id) == true) {
                MaterialDialog(context).show {
                    cornerRadius(16F)
                    title(text = "You already reported this post!")
                }
                true
            } else {
                false
            }

        } else {
            return false
        }
    }






    /**
     * Same flow as the community version, applied to a user. The fixed reasons name a photo,
     * messages or profile content, and the dialog title carries the user's full name.
     */
    fun showReportDialogForUser(user: MSUser, context: Context) {

        val reportDialogTitle = "Reason to report " + user.firstName + " " + user.lastName + "?"
        val reportPicture = "Posted Photo"
        val reportMessages = "Sent Messages"
        val reportProfile = "Profile Content"
        val customReason = "Other reasons"

        val reportTypesList = listOf(HtmlCompat.fromHtml(colorTheString(reportPicture,"#1E82FF"), HtmlCompat.FROM_HTML_MODE_LEGACY),
                                    HtmlCompat.fromHtml(colorTheString(reportMessages,"#1E82FF"), HtmlCompat.FROM_HTML_MODE_LEGACY),
                                    HtmlCompat.fromHtml(colorTheString(reportProfile, "#1E82FF"), HtmlCompat.FROM_HTML_MODE_LEGACY),
                                    customReason,
                                    HtmlCompat.fromHtml(colorTheString("Cancel",  "#B7391F"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                                    )

        MaterialDialog(context).show {
            cornerRadius(16F)
            title(text = reportDialogTitle)
            message(text = "This user has in appropriately:")
            // Items are matched by their position in reportTypesList
            listItems(items = reportTypesList) { _, index, _ ->

                when(index) {
                    0 -> {
                        reportUser(reportPicture, user, context)
                    }

                    1 -> {
                        reportUser(reportMessages, user, context)
                    }

                    2 -> {
                        reportUser(reportProfile, user, context)
                    }

                    3 -> {
                        dismiss()
                        showReportOtherReasonsDialog(user, context)
                    }

                    4 -> {
                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * Same steps as reportCommunityPost, but keyed by the reported user's id. Reports go to the
     * "reports" collection, and the local record is kept under "ReportedByMe".
     */
    fun reportUser(reason: String, user: MSUser, context: Context) {

        val currentUserId = Shared.currentUser.id
        val currentUserName = Shared.currentUser.firstName
        val reportedUserId = user.id


        val reportRef = FirebaseFirestore.getInstance().collection("reports").document(reportedUserId)


        val date = Date().time / 1000

        val dateStr = date.toString()

        val report = hashMapOf(dateStr to "$currentUserName($currentUserId) reported: $reason")

        reportRef.set(report, SetOptions.merge())

        val sharedPref = MeroSathiApplication.getContext().getSharedPreferences("ReportedByMe", Context.MODE_PRIVATE)

        val editor = sharedPref?.edit()
        val value = sharedPref?.getString("ReportedByMe", "")
        if (value == "" ) {
            editor?.putString("ReportedByMe", reportedUserId)
            editor?.commit()
        }else{
            editor?.putString("ReportedByMe", value + "," + reportedUserId)
            editor?.commit()
        }

        MaterialDialog(context).show {
            cornerRadius(16F)
            title(text = "Reported successfully!")
            message(text = "User was reported, we will look into the matter and take action asap as required!")
        }
    }

    /**
     * Free-text variant for user reports. Texts of 10 characters or fewer are dropped without
     * calling reportUser.
     */
    fun showReportOtherReasonsDialog(user: MSUser, context: Context) {
        MaterialDialog(context)
            .show {
                cornerRadius(16F)
                title(text = "Other reasons to report " + user.firstName + " " + user.lastName)
                input(hint = "reason in 20..100 characters", maxLength = 100) { _, text ->

                    if (text.length > 10) {
                        val reason = text.toString()
                        reportUser(reason, user, context)
                    }
                }

                val cancelColored = colorTheString("Cancel",  "#B7391F")
                val cancelWithHTML = HtmlCompat.fromHtml(cancelColored, HtmlCompat.FROM_HTML_MODE_LEGACY)

                positiveButton(text = "Submit")
                negativeButton(text = cancelWithHTML) {
                    dismiss()
                }

            }
    }

    /**
     * Checks the "ReportedByMe" list with the same whole-id matching, and shows a dialog as a side
     * effect when it returns true.
     */
    fun isUserAlreadyReported(user: MSUser, context: Context): Boolean {

        val sharedPref = MeroSathiApplication.getContext().getSharedPreferences("ReportedByMe", Context.MODE_PRIVATE)
        val value = sharedPref?.getString("ReportedByMe", "")

        if (value != "") {
            val reported = value?.split(",")

            return if (reported?.contains(user.id) == true) {
                MaterialDialog(context).show {
                    cornerRadius(16F)
                    title(text = "You already reported this user!")
                }
                true
            } else {
                false
            }

        } else {
            return false
        }
    }







    /**
     * When block is true, a confirmation dialog runs first and completeBlockingUser runs only on
     * Confirm. When block is false, the user is unblocked at once. In both cases onCompletion
     * receives the new blocked state.
     */
    fun showBlockDialogForUser(user: MSUser, context: Context, block: Boolean, onCompletion: (Boolean) -> Unit) {

        if (block) {
            MaterialDialog(context).show {
                cornerRadius(16F)
                title(text = "Are you sure you want to Block " + user.firstName + " " + user.lastName + "?")
                message(text = "You won't be able to interact with this user once blocked.")

                val confirmTextColored = "<font color='#B7391F'>Confirm</font>"
                val confirmWithHTML = HtmlCompat.fromHtml(confirmTextColored, HtmlCompat.FROM_HTML_MODE_LEGACY)

                val cancelTextColored = "<font color='#44D81B'>Cancel</font>"
                val cancelWIthHTML = HtmlCompat.fromHtml(cancelTextColored, HtmlCompat.FROM_HTML_MODE_LEGACY)


                positiveButton(text = confirmWithHTML){
                    completeBlockingUser(user, context, onCompletion)
                }
                negativeButton(text = cancelWIthHTML) {
                    dismiss()
                }

            }

        }else{

            unBlockUser(user, context, onCompletion)

        }
    }

    /**
     * Updates the in-memory lists on Shared.currentUser, then both Firestore documents, then shows
     * a dialog and calls onCompletion(true) immediately, without waiting for the writes.
     */
    fun completeBlockingUser(user: MSUser, context: Context, onCompletion: (Boolean) -> Unit) {

        val currentUserId = Shared.currentUser.id
        val blockedUserId = user.id

        Shared.currentUser.blockedMSUsersList.add(user)
        Shared.currentUser.blockedUserList.add(blockedUserId)

        val db = FirebaseFirestore.getInstance()

        val currentUserRef =  db.collection("chatUsersList").document(currentUserId)
        val blockedUserRef =  db.collection("chatUsersList").document(blockedUserId)

        // The two documents mirror each other: "blocked" on the blocker and "blockedMe" on the
        // blocked user. arrayUnion adds only absent ids, so repeat blocks leave one entry. A
        // Firestore update fails when the document does not exist, and that outcome is not
        // observed here.
        currentUserRef.update("blocked", FieldValue.arrayUnion(blockedUserId))
        blockedUserRef.update("blockedMe", FieldValue.arrayUnion(currentUserId))

        MaterialDialog(context).show {
            cornerRadius(16F)
            title(text = "User is now blocked")
            message(text = user.firstName + " " + user.lastName + " is now blocked.")
            positiveButton(text = "Ok"){
                dismiss()
            }
        }

        user.wasBlocked = true
        onCompletion(true)


    }

    /**
     * Reverses completeBlockingUser: the in-memory lists first, then both Firestore arrays, then
     * the dialog, then onCompletion(false).
     */
    fun unBlockUser(user: MSUser, context: Context, onCompletion: (Boolean) -> Unit) {
        val currentUserId = Shared.currentUser.id
        val blockedUserId = user.id

        Shared.currentUser.blockedMSUsersList.remove(user)
        Shared.currentUser.blockedUserList.remove(blockedUserId)

        val db = FirebaseFirestore.getInstance()

        val currentUserRef =  db.collection("chatUsersList").document(currentUserId)
        val blockedUserRef =  db.collection("chatUsersList").document(blockedUserId)

        // arrayRemove removes every occurrence of the id from the array.
        currentUserRef.update("blocked", FieldValue.arrayRemove(blockedUserId))
        blockedUserRef.update("blockedMe", FieldValue.arrayRemove(currentUserId))

        MaterialDialog(context).show {
            cornerRadius(16F)
            title(text = "Un-Block Success!")
            message(text = user.firstName + " " + user.lastName + " is now un-blocked.")
            positiveButton(text = "Ok"){
                dismiss()
            }
        }

        user.wasBlocked = false
        onCompletion(false)
    }






    /**
     * Inflates layout_badge and appends it to the messages item view, so the item gains one child
     * per call.
     */
    fun showBadge(inflater: LayoutInflater, navView: BottomNavigationView?, badgeCount : Int) {

        val bottomNavigationMenuView = navView?.findViewById<BottomNavigationItemView>(R.id.navigation_messages) ?: return

        val badge = inflater.inflate(R.layout.layout_badge, bottomNavigationMenuView, false)


        val textView = badge.findViewById<TextView>(R.id.badge_text_view)
        textView.text = "$badgeCount"
        // Three-digit counts get smaller text: 150 shows at 8sp, 42 at 10sp.
        if (badgeCount > 99) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F)
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F)
        }


        bottomNavigationMenuView.addView(badge)
    }

    /**
     * Removes a view only when the messages item has exactly three children, taking the one at
     * index 2 as the badge appended by showBadge. With no badge, or with more than one badge,
     * nothing is removed.
     */
    fun removeBadge(navView: BottomNavigationView?) {

        val bottomNavigationMenuView = navView?.findViewById<BottomNavigationItemView>(R.id.navigation_messages) ?: return

        if(bottomNavigationMenuView.childCount == 3){
            bottomNavigationMenuView.removeViewAt(2)
        }
    }



    /**
     * Length of the name-change window in days.
     */
    val timeLeftForFirstLastFieldInDays = 90



    /**
     * Returns the days left before names can be edited. A first name under 3 characters returns 0.
     * With no stored time, the current time is stored and 90 is returned. Later calls count from
     * that time: stored 10.5 days ago gives 90 - 10 = 80, and after 100 days the result is -10.
     */
    fun timeLeftForFirstLastFieldEnabled(): Int {

        if ( Shared.currentUser.firstName.length < 3 ) return 0

        val currentUserId = Shared.currentUser.id
        val prefKey = currentUserId + "NametimeStamp"

        // The preference file and its key share the name userId + "NametimeStamp", so each user on
        // the device has a separate timestamp.
        val sharedPref = MeroSathiApplication.getContext().getSharedPreferences(prefKey, Context.MODE_PRIVATE)
        val today = ( Date().time / 1000 )


        val editor = sharedPref?.edit()
        val value = sharedPref?.getLong(prefKey, 0)
        if (value == 0L ) {
            editor?.putLong(prefKey, today)
            editor?.commit()
            return timeLeftForFirstLastFieldInDays
        }else{

            val time = value!!

            // 86400 seconds per day; toInt truncates partial days.
            val diff = ((today - time) / 86400.0)

            val daysLeft = timeLeftForFirstLastFieldInDays - diff.toInt()

            return daysLeft
        }

    }

    /**
     * Stores the current time, which starts a new window counted by
     * timeLeftForFirstLastFieldEnabled.
     */
    fun updateFirstLastNameTimeStamp() {

        val today = ( Date().time / 1000 )

        val currentUserId = Shared.currentUser.id
        val prefKey = currentUserId + "NametimeStamp"
        val sharedPref = MeroSathiApplication.getContext().getSharedPreferences(prefKey, Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()



        editor?.putLong(prefKey, today)
        editor?.commit()

    }



    /**
     * Uses posterName, else posterNickName, else the anonymous label, then appends the relative
     * time. A nickname "sky" with a timestamp gives "Posted By: sky, " followed by the time text.
     * A timeStamp of 0.0 leaves a trailing ", " because the readable string is empty.
     */
    fun getPostedBy(question: AQuestion): String {

        val posted = "Posted By: "
        val posted_anonymous = "Posted Anonymously: "

        var string = if (question.posterName != null) {
            posted + question.posterName!!
        } else if (question.posterNickName != null) {
            posted + question.posterNickName!!
        } else {
            posted_anonymous
        }

        if (question.timeStamp != null) {
            string += ", " +
                    changeTimeStampToReadableString(question.timeStamp!!)
        }

        return string
    }

    /**
     * timestamp is in seconds and may be fractional. A value of 0.0 yields an empty string.
     */
    fun changeTimeStampToReadableString(timestamp: Double): String {
        if (timestamp == 0.0) {
            return ""
        }

        // Times within a week of now are shown relative, at minute resolution. Older times fall
        // back to an absolute date and time, as DateUtils defines.
        val readableTime: CharSequence = DateUtils.getRelativeDateTimeString(
            MeroSathiApplication.getContext(),
            (timestamp * 1000).toLong(),  // milliseconds since 1970
            DateUtils.MINUTE_IN_MILLIS, // the resolution
            DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
        )

        return readableTime.toString()
    }






    /**
     * Builds "name, profession". First name "A " with last name "B" gives "A B"; an empty first
     * name uses the trimmed last name; both empty gives "Anonymous". When a first name is present,
     * only the ends of the joined string are trimmed.
     */
    fun answerUserDetails(author: MSUser): String {

        val firstName = author.firstName
        val lastName = author.lastName
        val profession = author.profession

        val name = if (firstName.isNotEmpty()) {
            (firstName.trim() + " " + lastName).trim()
        } else if (firstName.isEmpty()) {
            if (lastName.isNotEmpty()) {
                lastName.trim()
            } else {
                "Anonymous"
            }
        } else {
            "Anonymous"
        }

        return "$name, $profession"
    }







    fun convertDpToPx(dp: Float, activity: AppCompatActivity): Int {
        // dp is truncated to a whole number before scaling by densityDpi / 160. For example, 2.5dp
        // at 480 dpi gives 2 * 3.0 = 6 px, not 7.5.
        return (dp.toInt() * (activity.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    }









    /**
     * Writes the nickname to field "nn" of the user's document, without awaiting the result. Does
     * nothing when there is no user id.
     */
    fun setNewNickName(nickName: String) {

        val userId = Shared.currentUser.id

        if (userId.isEmpty()) return

        val currentUserRef = FirebaseFirestore.getInstance().collection("users").document(userId)
        currentUserRef.update("nn", nickName)
    }










    /**
     * Keeps a view counter in SharedPreferences. While count + 1 does not exceed the remote
     * maximum, it increments the counter and returns false. Once the count reaches the maximum, it
     * returns true without incrementing, and keeps doing so until resetInterstitialAdCount. With a
     * maximum of 3, three calls return false and the fourth and later return true. If the ad is
     * disabled, it returns false and leaves the counter untouched.
     */
    fun checkIfInterStitialIsToBeShown(): Boolean {

        val remoteConfig = RemoteConfigController.remoteConfig
        if (!remoteConfig.enableInterstitialAd) return false

        val maxCount = remoteConfig.interstitialAdMaxCount

        val pref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSInterstitialViewCount, Context.MODE_PRIVATE)

        val value = pref?.getInt(Constants.HSInterstitialViewCount, 0)

        val currentCount = value!!





        return if ( currentCount + 1 > maxCount ){
            true
        } else {
            val editor = pref?.edit()
            editor?.putInt(Constants.HSInterstitialViewCount, currentCount + 1)
            editor?.commit()

            false
        }


    }

    /**
     * Restarts the count, so the next maxCount calls to checkIfInterStitialIsToBeShown return
     * false again.
     */
    fun resetInterstitialAdCount() {
        val pref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSInterstitialViewCount, Context.MODE_PRIVATE)

        val editor = pref?.edit()
        editor?.putInt(Constants.HSInterstitialViewCount, 0)
        editor?.commit()
    }











    /**
     * Picks a random two-color gradient, with each channel drawn from 0 to 255 inclusive. The
     * colors are cached on model.colorIntarray, so the same object keeps them on later binds.
     */
    fun setGradientForUser(imageView: ImageView, model: MSUser) {
        if (model.colorIntarray == null) {
            val gradient = intArrayOf(Color.rgb((0..255).random(), (0..255).random(), (0..255).random()),
                Color.rgb((0..255).random(), (0..255).random(), (0..255).random()))

            model.colorIntarray = gradient
        }

        imageView.setImageDrawable(
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                model.colorIntarray
            )

        )
    }












    /**
     * Start of the current day at local midnight, in Unix seconds, using the calendar's default
     * time zone.
     */
    fun todayStartDate() : Float {

        val calendar = GregorianCalendar()
        calendar.time = Date()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val startOfToday = calendar.time

        return (startOfToday.time / 1000).toFloat()
    }

    /**
     * Adds a feed document holding a one-item image URL list, ts in seconds, the poster id and
     * type "image". The caption is stored under "info" only when it is non-empty.
     */
    fun addNewPicAsNewFeed(downloadUrl: String, captionText: String, completion: (Boolean) -> (Unit)) {

        val userId = Shared.currentUser.id

        val feedsRef = FirebaseFirestore.getInstance().collection(Constants.feedsRef)

        val ts = (Date().time / 1000 ).toDouble()

        val newPost = hashMapOf(
            "imageUrls" to listOf(downloadUrl),
            "ts" to ts,
            "by" to userId,
            "type" to "image"
        )

        if (captionText.isNotEmpty()) {
            newPost["info"] = captionText
        }


        // On success, wraps the same map in a Feed with the new document id and puts it at the
        // front of the cached SharedFeed.feeds; an empty cache is left untouched. completion
        // reports success or failure, and Firestore delivers these listeners on the main thread.
        feedsRef.add(newPost).addOnSuccessListener { reference ->

            val documentId = reference.id

            val feed = Feed(documentId, newPost)
            feed.feedByUser = Shared.currentUser

            if ( SharedFeed.feeds.size > 0 ) {
                SharedFeed.feeds.add(0, feed)
            }

            completion(true)

        }
            .addOnFailureListener { _ ->

                completion(false)
            }

    }


    /**
     * Returns true only when the active network carries cellular, Ethernet or Wi-Fi transport. A
     * null context, no active network or any other transport gives false. getActiveNetwork
     * requires API 23.
     */
    fun hasInternet(context: Context?): Boolean {
        if (context != null) {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (connectivity != null) {
                val activeNetwork = connectivity.activeNetwork
                val networkCapabilities = connectivity.getNetworkCapabilities(activeNetwork)
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                        return true
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                        return true
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * A date of birth in MM/dd/yyyy written back in the same form with two-digit month and day,
     * e.g. "1/5/2004" gives "01/05/2004". An empty date stays empty.
     */
    fun formatDate(date: String): String {
        if (date == "") return date
        // SimpleDateFormat parses leniently by default, so "13/01/2004" rolls over to
        // "01/01/2005". Text not matching the pattern makes parse throw ParseException.
        val sdf = SimpleDateFormat("MM/dd/yyyy")
        return sdf.format(sdf.parse(date)!!)
    }


}
