/*
 * Shows a one-to-one chat between Shared.currentUser and a partner chosen from the intent extras,
 * and sends and pages messages through Firestore. onCreate must resolve partnerUser and set
 * currentUser before it builds the ChatKit adapter and calls loadMessages, because both use their
 * ids. Both users' messages live under messages/{docId}/chats, where docId joins the two ids with
 * the smaller one first, so each side computes the same path. A live snapshot listener loads the
 * newest page, and loadMoreMessages pages older ones from the saved cursor. Timestamps are stored
 * as seconds in a Double.
 */
package com.alvomex.merosathi.ui.chat

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.messages.Message
import com.alvomex.merosathi.ui.messages.MessageListViewModel
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.stfalcon.chatkit.utils.DateFormatter
import java.util.Date

class ChatActivity : AppCompatActivity()  {

    /**
     * Page-size threshold for loadMoreMessages: a page with fewer documents than this ends paging.
     */
    val messageQueryLimit:Int = 5
    lateinit var partnerUser: MSUser
    lateinit var currentUser: MSUser
    /**
     * Paging cursor; loadMoreMessages does nothing while it is null and sets it back to null once
     * a short page shows there is no more history.
     */
    var lastSnapshot: QueryDocumentSnapshot? = null
    /**
     * Replaced by its startAfter form on each loadMoreMessages call, so each call continues from
     * the previous page.
     */
    var messageQuery: Query? = null
    var listener: ListenerRegistration? = null
    var isFirstLoad:Boolean = true

    lateinit var chatUserImageView:ImageView
    lateinit var chatUserNameTextView : TextView
    lateinit var messagesList:MessagesList
    lateinit var messagesListAdapter:MessagesListAdapter<MessageDetails>
    lateinit var inputBar: MessageInput
    lateinit var backButtonIV : ImageView
    /**
     * Holds the messages parsed by loadMoreMessages, in addition to what the adapter shows.
     */
    var msgsListInternal : MutableList<Message> = mutableListOf<Message>()
    /**
     * Chooses how onCreate finds the partner: "MatchProfile", "Main", or any other value,
     * including an empty string when the extra is absent.
     */
    lateinit var activityContext : String
    lateinit var infoButton: FloatingActionButton
    lateinit var blockButton: FloatingActionButton

    var reportView : LinearLayout? = null
    var blockView  : LinearLayout? = null
    var closeView  : LinearLayout? = null
    var reportTextView  : TextView? = null
    var blockTextView  : TextView? = null


    lateinit var mAdView : AdView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        supportActionBar?.setShowHideAnimationEnabled(false)
        setContentView(R.layout.activity_chat)

        // Keeps the keyboard closed when the screen opens, even though the input bar holds an
        // editable field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val extras = intent.extras
        // A missing extra becomes an empty id, which matches no user in the lookups below.
        val partneridString:String = extras?.getString("partnerUserId") ?: ""

        activityContext = extras?.getString("activityContext") ?: ""
        partnerUser = MSUser()

        // From a match profile, the cached user list is tried first; notifUser is used only if its
        // id equals the requested id.
        if (activityContext == "MatchProfile") {
            var searchedUser = Shared.currentUser.checkToSeeIfUserIsAlreadyAvailable(partneridString)

            if (searchedUser == null) {
                if (Shared.currentUser.notifUser != null) {
                    if (Shared.currentUser.notifUser!!.id == partneridString) {
                        partnerUser = Shared.currentUser.notifUser!!
                    }
                }
            } else {
                partnerUser = searchedUser
            }
        } else if (activityContext == "Main") {
            // From the main screen, notifUser is taken as the partner with no id check.
            if (Shared.currentUser.notifUser!= null) {
                partnerUser = Shared.currentUser.notifUser!!
            }

        } else {
            // In any other context, the partner is taken from the message list entry whose
            // userDetails id matches.
            val searchedUserMessage = MessageListViewModel.messageList.find { it.userDetails?.id == partneridString }
            if (searchedUserMessage != null) {
                val userOfMessage = searchedUserMessage.userDetails
                if (userOfMessage != null) {
                    partnerUser = userOfMessage
                }
            }
        }

        // No lookup succeeded, so partnerUser is still the blank MSUser(). finish() only schedules
        // the close, so the rest of onCreate still runs; loadMessages and sendMessage return early
        // on the empty id.
        if (partnerUser.id.length == 0) {
            finish()
        }

        chatUserImageView = findViewById(R.id.chat_user_imageView)
        setImageForUser(chatUserImageView,partnerUser)

        chatUserNameTextView = findViewById(R.id.chat_user_name_textview)
        chatUserNameTextView.text = partnerUser.firstName + " " + partnerUser.lastName
        currentUser = Shared.currentUser
        backButtonIV = findViewById(R.id.backButton)
        backButtonIV.setOnClickListener {
            finish()
        }

        infoButton = findViewById(R.id.info_button)
        // The report/block sheet is built from this activity and its partner state.
        infoButton.setOnClickListener(ReportBlockSheetListener(this))

        messagesList = findViewById(R.id.messagesList)


        // ChatKit compares each message's sender id with currentUser.id to decide which messages
        // are outgoing, so currentUser must already be set here.
        messagesListAdapter = MessagesListAdapter<MessageDetails>(currentUser.id,ChatImageLoader(this))
        messagesList.setAdapter(messagesListAdapter)
        messagesListAdapter.setDateHeadersFormatter(object : DateFormatter.Formatter{
            override fun format(date: Date?): String {
                // ChatKit passes milliseconds, and the helper takes seconds. For example,
                // 1700000000123 ms becomes 1700000000.0 s, because integer division drops the 123,
                // and is multiplied back to 1700000000000 ms.
                return changeTimeStanpToReadableString( (date!!.time / 1000).toDouble())
            }
        })

        inputBar = findViewById(R.id.inputBar)
        // A partner flagged wasBlocked gets a non-editable input field. determineUserBlockedEffect
        // also disables the bar and its field if a block exists in either direction.
        inputBar.inputEditText.isClickable = !partnerUser.wasBlocked
        inputBar.inputEditText.isEnabled = !partnerUser.wasBlocked

        inputBar.setInputListener(object : MessageInput.InputListener {
            override fun onSubmit(input: CharSequence?): Boolean {
                // Seconds since the epoch, matching the ts unit used everywhere else in this
                // class.
                val currentTime = Date().time/1000
                // The Message arguments are text, receiver, sender and ts, so the partner is the
                // receiver and the current user is the sender.
                val msg = Message(input!!.toString(), partnerUser.id, currentUser.id, currentTime.toDouble())
                var messageDetails = MessageDetails(msg, getSenderName(msg), getReceiverName(msg), getUrlName(msg))
                sendMessageWith(messageDetails)
                // Returning true tells MessageInput the text was accepted so it clears the field.
                // The message is not added to the list here; it only goes to Firestore.
                return true
            }

        })

        inputBar.setAttachmentsListener(AttachmentPickerListener(this))

        blockButton = findViewById(R.id.block_button)
        // The button is only ever made visible here. When the partner is not flagged, it keeps its
        // layout visibility.
        if (partnerUser.wasBlocked) { blockButton.visibility = View.VISIBLE }

        loadMessages()
        determineUserBlockedEffect()

        //google ads
        MobileAds.initialize(this) {}


        mAdView = findViewById(R.id.adView)

        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mAdView.adListener = (object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mAdView.bringToFront()
            }

            override fun onAdFailedToLoad(adError : Int) {
            }

            override fun onAdOpened() {

            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        })

    }

    /**
     * Checks for a block in either direction and only ever disables the input; nothing here
     * re-enables it.
     */
    fun determineUserBlockedEffect() {
       var isUserBlocked = Shared.currentUser.wasUserBlockedWith(partnerUser.id)
       var didMeBlockedUser = Shared.currentUser.didUserBlockedMeWith(partnerUser.id)

        if (isUserBlocked || didMeBlockedUser) {
            inputBar.setEnabled(false)
            // Disabling the bar leaves its children enabled, so the field is disabled as well.
            inputBar.inputEditText.isClickable = false
            inputBar.inputEditText.isEnabled = false
        }
    }

    fun sendMessageWith(messageDetails: MessageDetails) {
        // Success goes to SendMessageSuccessLogger for this message, and failure shows a dialog
        // asking the user to check the connection and retry.
        sendMessage(messageDetails,SendMessageSuccessLogger(messageDetails), {
            val materialDialog = MaterialDialog(this)
            materialDialog.cornerRadius(16f)
            materialDialog.title(text = "Message send failed.")
            materialDialog.message(text="Make sure there is internet connection and please retry sending message again!")
            materialDialog.show()
        })
    }
    
    fun sendMessage(messageDetails: MessageDetails, onSucess:() -> Unit, onFail:()->Unit){
        // Returns without calling onSucess or onFail when either id is blank.
        if (currentUser.id == "") return
        if (partnerUser.id == "") return
        val id = currentUser.id
        val partnerId = partnerUser.id

        var docId = id + partnerId

        // String comparison orders the ids. For "b7" and "a3", "b7" > "a3", so docId is "a3b7" on
        // both devices.
        if (id > partnerId) {
            docId = partnerId + id
        }
        val db = FirebaseFirestore.getInstance()
        // The thread document stores the text, sender, receiver, ts, the fixed flag "a" = false,
        // and "g" with both participant ids. The optional url, sender name and partner push token
        // are added only when present or non-empty.
        val messageHash = mutableMapOf<String, Any>("m" to messageDetails.text , "s" to id, "r" to partnerId, "ts" to messageDetails.message.ts,"a" to false,"g" to listOf(id,partnerId))
        val url = messageDetails.message.url
        if (url != null) { messageHash["url"] = url }
        val sn = Shared.currentUser.fullName()
        if (sn.count() > 0) {messageHash["sn"] = sn }
        if (partnerUser.pushToken.count() > 0){
            messageHash["pt"] = partnerUser.pushToken
        }
        
        // set() without merge replaces the whole thread document, so after each send it holds only
        // the fields of the latest message.
        val doc = db.collection("messages").document(docId)

        // A partner already in chatList uses the single-write success path. Otherwise
        // SendMessageChainListener gets the db, both ids and the callbacks to carry out further
        // writes for a new thread.
        if (Shared.currentUser.chatList.contains(partnerId)) {
            doc.set(messageHash).addOnSuccessListener(SendMessageSuccessListener(doc,url,messageHash,onSucess,onFail)).addOnFailureListener(SendMessageFailureLogger)
        } else {
            doc.set(messageHash).addOnSuccessListener(SendMessageChainListener(this,doc, messageHash, partnerId,db, id, onSucess, onFail)).addOnFailureListener(SendMessageThreadFailureListener(onFail))
        }
    }

    fun loadMessages() {
        if (currentUser.id == "") return
        if (partnerUser.id == "") return
        val id = currentUser.id
        val partnerId = partnerUser.id

        var docId = id + partnerId

        if (id > partnerId) {
            docId = partnerId + id
        }

        // Without an existing chat there is no history, so no listener is attached and
        // messageQuery stays null.
        if (!Shared.currentUser.chatList.contains(partnerId)) return

        val db = FirebaseFirestore.getInstance()
        // Newest first, at most 10 documents. The listener registration is kept in listener so it
        // can later be removed.
        messageQuery = db.collection("messages").document(docId).collection("chats").orderBy("ts", Query.Direction.DESCENDING).limit(10)

        listener = messageQuery?.addSnapshotListener(MessagesSnapshotListener(this))
    }

    fun loadMoreMessages() {
        if (lastSnapshot == null) return
        messageQuery = messageQuery?.startAfter(lastSnapshot!!)
        messageQuery?.get()?.addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
            override fun onSuccess(documentSnapshots: QuerySnapshot) {
                val snapshotList: List<DocumentSnapshot> = documentSnapshots.documents
                // For example, a page of 3 documents is below the threshold of 5, so the cursor is
                // cleared and later calls return at once.
                if (snapshotList.count() < messageQueryLimit) {
                    lastSnapshot = null
                } else {
                    lastSnapshot = documentSnapshots.last()
                }


                var messageList = mutableListOf<Message>()

                for (messageSnapshot in snapshotList) {
                    val map = messageSnapshot.data!!
                    val m = map["m"] as? String
                    val s = map["s"] as? String
                    val r = map["r"] as? String
                    // as? Double yields null for any value that is not a Double, such as a stored
                    // Long, and the message then gets ts 0.0.
                    val ts = map["ts"] as? Double
                    val url = map["url"] as? String
                    // Absent fields become empty strings or 0.0, so a malformed document still
                    // yields a Message instead of failing.
                    var messageObj = Message(m ?: "",r ?: "", s ?: "", ts ?: 0.0, messageSnapshot.id, url)
                    messageObj.id = messageSnapshot.id
                    messageList.add(messageObj)
                }
                msgsListInternal.addAll(messageList)
                // Older messages are appended at the end of the list, which in ChatKit is the
                // older side.
                loadMessagesToAdapter(messageList)
            }
        })
    }


    fun createMessageDetailsWith(message: Message): MessageDetails {
        val senName = getSenderName(message)
        val recName = getReceiverName(message)
        val urlName = getUrlName(message)
        return MessageDetails(message,senName,recName,urlName)
    }

    fun appendSingleMessage(message:Message) {
        val msgDetails = createMessageDetailsWith(message = message)
        // The new message goes to the start of the list, the newest side, and true asks the list
        // to scroll to it.
        messagesListAdapter.addToStart(msgDetails,true)
    }

    fun loadMessagesToAdapter(messageList: MutableList<Message>) {
        // Sorts the list passed in, in place, before converting it, so the caller's list is
        // reordered too.
        messageList.sortWith(TsDescendingComparator())
        var messageDetailsList = mutableListOf<MessageDetails>()

        for (msg in messageList) {
            messageDetailsList.add(createMessageDetailsWith(msg))
        }

        // false keeps the sorted order as given instead of reversing it.
        messagesListAdapter.addToEnd(messageDetailsList,false)

    }

    fun getSenderName(message: Message):String {
        // Any message not sent by the current user is attributed to the partner, with no check
        // that s is the partner's id.
        if (message.s == currentUser.id) {
            return currentUser.firstName
        } else {
            return partnerUser.firstName
        }
    }

    fun getReceiverName(message: Message):String {
        if (message.r == currentUser.id) {
            return currentUser.firstName
        }
        return partnerUser.firstName
    }

    fun getUrlName(message: Message) : String {
        // Only the partner's messages get an avatar URL; the user's own messages get an empty one.
        if (message.s == partnerUser.id) return partnerUser.profileImageUrl
        return ""
    }

    fun changeTimeStanpToReadableString(timeStamp: Double):String {
        // A ts of 0.0, which is also what malformed messages get, shows no header text.
        if (timeStamp == 0.0) {return ""}

        // Times within the last week show as relative text at minute resolution; older ones show
        // as an abbreviated date and time.
        return DateUtils.getRelativeDateTimeString(
            this,
            (timeStamp * 1000).toLong(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.WEEK_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()
    }


    fun setImageForUser(imageView:ImageView,user:MSUser) {

        // Priority: a loaded bitmap first, then the remote URL through Glide, then a generated
        // gradient. If the application context is null, the URL case sets nothing.
        if (user.profileImage != null) {
            imageView.setImageBitmap(user.profileImage)
        } else if (user.profileImageUrl != "") {
            val context = MeroSathiApplication.getContext()
            if (context != null) {
                Glide.with(context).load(user.profileImageUrl).into(imageView)
            }
        } else {
            setGradientForUser(imageView,user)
        }

    }

    fun setGradientForUser(imageView:ImageView,model:MSUser) {
        var colorArray = model.colorIntarray
        // Two random colors, each channel from 0 to 255 inclusive, are generated once and stored
        // on the model, so later calls with the same MSUser draw the same gradient.
        if (colorArray == null) {
            model.colorIntarray = intArrayOf(Color.rgb((0..255).random(),(0..255).random(),(0..255).random()),
                Color.rgb((0..255).random(),(0..255).random(),(0..255).random()))
            colorArray = model.colorIntarray
        }
        // The gradient runs from the first color at the top to the second at the bottom.
        val grad:GradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colorArray)
        imageView.setImageDrawable(grad)
    }

}
