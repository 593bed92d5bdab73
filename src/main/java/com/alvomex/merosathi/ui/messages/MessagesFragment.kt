package com.alvomex.merosathi.ui.messages

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.navView
import com.alvomex.merosathi.ui.chat.ChatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Lists the user's chats with swipe-left removal that can be undone, loads more when scrolled near
 * the end, and shows a banner ad below the list.
 */
class MessagesFragment : Fragment(), MessageRecyclerViewClickListener {

    private lateinit var messagesViewModel: MessagesViewModel
    lateinit var mAdView: AdView

    var messageAdapter: MessageAdapter? = null
    /**
     * Holds the last swiped row until its snackbar is dismissed; UNDO sets it to null. Each
     * snackbar deletes the row it was shown for unless UNDO dismissed it.
     */
    var removedElement: HSMessage? = null
    /**
     * Reused by every swipe frame in onChildDraw.
     */
    val p = Paint()



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 1. Instantiate the MessagesViewModel:
        messagesViewModel = MessagesViewModel(inflater, container, this)
        setHasOptionsMenu(true)

        // 2. Inflate the layout:
        val root = inflater.inflate(R.layout.fragment_messages, container, false)

        // 3. Instantiate the chat list Recycler view for the UI (Layout Manager, Adapter)
        val messageListView = root.findViewById(R.id.messageListView) as RecyclerView
        messageListView.adapter = messagesViewModel.messageAdapter
        // Kept so the swipe callbacks can remove and restore rows.
        messageAdapter = messagesViewModel.messageAdapter

        //add swipe functionality to the recycler view:
        //Swipe to delete recycler view:
        enableSwipeAndAttachTo(messageListView)

        //Listen to database and collec Chat data that belongs to the user.
        messagesViewModel.startCollectingData()

        // Set the items of the ListView and specify how it's arranged:
        messageListView.layoutManager = LinearLayoutManager(context)


        // The completion callback is empty, so the ad load below does not wait for initialization.
        MobileAds.initialize(activity, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(initializationStatus: InitializationStatus) {
            }
        })
        mAdView =  root.findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mAdView.adListener = object: AdListener() {
            override fun onAdLoaded() {
                // Keeps the banner drawn above the list.
                mAdView.bringToFront()
                activity?.runOnUiThread {
                    // Keep the list clear of the loaded banner; each load sets the banner's
                    // height in pixels, so a refreshed banner leaves the margin as it was.
                    (messageListView.layoutParams as ConstraintLayout.LayoutParams).apply {
                        bottomMargin = mAdView.adSize.getHeightInPixels(messageListView.context)
                        messageListView.requestLayout()
                    }
                }
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
            }
            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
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
        }

        //Load more messages when scrolled near the end:
        messageListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                when(val lmanager = recyclerView.layoutManager) {
                    is LinearLayoutManager -> {
                        // Checked on every scroll callback, so fetchMoreMessages can be called
                        // repeatedly while the last fully visible position stays at or beyond
                        // messageList.size - 3.
                        if (lmanager.findLastCompletelyVisibleItemPosition() >= MessageListViewModel.messageList.size - 3) {
                            messagesViewModel.fetchMoreMessages()
                        }
                    }
                }
            }
        })



        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        //show actionbar without the up button:
        (activity as? AppCompatActivity)?.apply {
            (this).supportActionBar?.show()
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setShowHideAnimationEnabled(false)
        }



    }

    fun itemClickedInListView (user: MSUser) {
        val intent = Intent(activity, ChatActivity::class.java)
        val partnerUserId = user.id
        // A user with an empty id opens no chat, and its unread flag is left as it is.
        if (partnerUserId.isEmpty()) return
        user.newMessages = false
        intent.putExtra("partnerUserId", partnerUserId )
        intent.putExtra("activityContext", "Messages")
        startActivity(intent)
    }

    override fun onResume() {
        // Unblocked chats sort ahead of blocked ones because false orders before true; within each
        // group the newest timestamp comes first.
        super.onResume()

        // To Remove the badge on bottom nav for the item:
        Helper.removeBadge(navView)
        //Reset chat badge, so that a later update shows only what arrives after this:
        if(Shared.currentUser.badgeCount > 0) {
            val firebaseDatabase = FirebaseFirestore.getInstance()
            val userId = Shared.currentUser.id
            firebaseDatabase.collection("users").document((userId)).update("badgeCount", 0)
            Shared.currentUser.badgeCount = 0.0
        }

        //Sort chat list:
        MessageListViewModel.messageList = MessageListViewModel.messageList.sortedWith(
                compareBy<HSMessage> { it.userDetails?.wasBlocked ?: false }
                        .thenByDescending { it.timeStamp }
        ).toMutableList()

        //notifyDataSetChanged to refresh Recycler view contents (bold text maintain)
        messagesViewModel.messageAdapter?.notifyDataSetChanged()
    }

    override fun recyclerViewListClicked(v: View, position: Int, user: MSUser) {
        itemClickedInListView(user)
    }

    fun enableSwipeAndAttachTo(recyclerView: RecyclerView) {
        // Drag directions are 0 and only LEFT is a swipe direction, so rows can't be reordered.
        val simpleCallback = object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // A position at or past the end of messageList returns before anything is removed.
                val position = viewHolder.adapterPosition
                if (direction == ItemTouchHelper.LEFT) {
                    if(position >= MessageListViewModel.messageList.size) { return }
                    // Deletion is deferred: the row leaves the adapter now, but deleteChat runs
                    // only when this row's snackbar is dismissed other than by UNDO.
                    removedElement = MessageListViewModel.messageList[position]
                    val swiped = removedElement as HSMessage
                    messageAdapter?.removeItem(position)
                    activity?.window?.run {
                        val snackbar = Snackbar.make(decorView.rootView, " Removed from Chat list!", Snackbar.LENGTH_LONG)
                        snackbar.setAction("UNDO",
                                View.OnClickListener {
                                    // Puts the row back at the position it was swiped from.
                                    messageAdapter?.restoreItem(position)
                                    removedElement = null
                                })
                        snackbar.addCallback(object : Snackbar.Callback(){
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                // Delete only if the removal was not undone; a later swipe's
                                // snackbar dismisses this one, which still deletes its own row.
                                if (event != DISMISS_EVENT_ACTION) {
                                    MessageListViewModel.deleteChat(swiped)
                                    if (removedElement === swiped) removedElement = null
                                }
                                super.onDismissed(transientBottomBar, event)
                            }

                            override fun onShown(sb: Snackbar?) {
                                super.onShown(sb)
                            }
                        })
                        snackbar.setActionTextColor(Color.YELLOW)
                        snackbar.show()
                    }
                } else {


                    messageAdapter?.removeItem(position)
                    activity?.window?.run {
                        val snackbar = Snackbar.make(decorView.rootView, " Removed from Chat list!", Snackbar.LENGTH_LONG)
                        snackbar.setAction("UNDO",
                                View.OnClickListener {


                                })
                        snackbar.setActionTextColor(Color.YELLOW)
                        snackbar.show()
                    }

                }
            }

            // Paints a red background and a delete icon behind a row that is being swiped left.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    val itemView = viewHolder.itemView
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    // The icon is one third of the row height wide. For a 150 px row, width is
                    // 50, so the icon spans from right-100 to right-50 horizontally and from
                    // top+30 to bottom-90 vertically.
                    val width = height / 3

                    // A negative dX means the row is moving left. The red rectangle runs from the
                    // row's shifted right edge to its original right edge.
                    if (dX <= 0) {
                        p.color = Color.parseColor("#D32F2F")
                        c.drawRect(RectF(itemView.right.toFloat() + dX, itemView.top.toFloat()-20, itemView.right.toFloat(), itemView.bottom.toFloat() - 40), p)
                        val mDeleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
                        c.drawBitmap(mDeleteIcon, null, RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width - 20, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width - 40), p)
                    }
                }
                // The super call moves the row by dX. ItemTouchHelper draws this under the row
                // itself, so the red strip shows through the space the row leaves.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

}
