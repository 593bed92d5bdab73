package com.alvomex.merosathi.ui.notifs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvomex.merosathi.R

/**
 * Backs a ListView; the nested holder extends RecyclerView.ViewHolder only to keep the row's two
 * views together.
 */
class NotifsAdapter(private val layoutInflater: LayoutInflater, private var activity: NotifsActivity) : BaseAdapter() {
	var notifList: MutableList<Notifs> = mutableListOf()

	override fun getView(position: Int, view: View?, parent: ViewGroup) : View {
		var v = view
		if (v == null) {
			v = layoutInflater.inflate(R.layout.notif_row, parent, false)
		}
		// A new holder is built on every call and not stored on the row, so both views are looked
		// up again each time.
		val holder = NotifViewHolder(v!!)
		// Out-of-range positions return the row without rebinding it.
		if (position >= 0 && position < notifList.size) {
			val notifs = notifList[position]
			// An empty questionId means a plain notification; any other value is bound as a
			// community reply.
			if (notifs.questionId.isEmpty()) {
				holder.setDetails(notifs)
			} else {
				holder.setCommunityDetails(notifs)
			}
		}
		return v!!
	}
	override fun getCount(): Int {
		return notifList.size
	}

	override fun getItem(position: Int): Any {
		return ""
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	private inner class NotifViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
		var infoView: TextView = view.findViewById(R.id.notif_textview)
		var iconView: ImageView = view.findViewById(R.id.notif_icon_imageview)

		fun setDetails(newNotifs : Notifs) {
			var username = ""
			// The trailing space is added only with a name, so a nameless message does not start
			// with a space.
			if (newNotifs.name.isNotEmpty()) {
				username = newNotifs.name + " "
			}
			val notifMessage = getMessageForType(newNotifs.notifsType)
			val bitmap = getImageForType(newNotifs.notifsType)
			val info = username + notifMessage
			// Only feedCommentLike shows the info text; other plain types leave it out.
			if (newNotifs.notifsType == NotifType.feedCommentLike) {
				val attributedString = getDisplayableAttributedText(newNotifs.info, info)
				infoView.text = attributedString
			} else {
				infoView.text = info
			}
			iconView.setImageBitmap(bitmap)
			if (!newNotifs.read) {
				view.setBackgroundColor(Color.parseColor("#E8E8E8"))
			} else {
				view.setBackgroundColor(Color.TRANSPARENT)
			}
		}

		fun setCommunityDetails(newNotifs: Notifs) {
			// Used when there is no name; the type's message is then skipped.
			var info = "A new reply has been posted to:"
			if (newNotifs.name.isNotEmpty()) {
				val notifMessage = getMessageForType(newNotifs.notifsType)
				info = newNotifs.name + " " + notifMessage
			}
			val bitmap = getImageForType(newNotifs.notifsType)
			val attributedString = getDisplayableAttributedText(newNotifs.info, info)
			infoView.text = attributedString
			iconView.setImageBitmap(bitmap)
			if (!newNotifs.read) {
				view.setBackgroundColor(Color.parseColor("#E8E8E8"))
			} else {
				view.setBackgroundColor(Color.TRANSPARENT)
			}
		}

		private fun getMessageForType(type : NotifType) : String {
			return when(type) {
				NotifType.redRose -> {
					"sent you a Rose!"
				}
				NotifType.pinkRose -> {
					"sent you a Pink Rose!"
				}
				NotifType.yellowRose -> {
					"sent you a Yellow Rose!"
				}
				NotifType.whiteRose -> {
					"sent you a White Rose!"
				}
				NotifType.love -> {
					"just loved your profile!"
				}
				NotifType.fire -> {
					"sent you a FIRE!"
				}
				NotifType.reply -> {
					"also replied to:"
				}
				NotifType.up -> {
					"liked your reply: "
				}
				NotifType.down -> {
					""
				}
				NotifType.feedComment -> {
					"commented on your post."
				}
				NotifType.feedCommentLike -> {
					"liked your comment: "
				}
				else -> {
					""
				}
			}
		}

		/**
		 * A new bitmap is decoded on each bind; all rose types share one icon, and unlisted types
		 * get the thumbs-up.
		 */
		private fun getImageForType(type : NotifType) : Bitmap {
			return when(type) {
				NotifType.love -> {
					BitmapFactory.decodeResource(activity.resources, R.drawable.ic_love_clicked)
				}
				NotifType.reply -> {
					BitmapFactory.decodeResource(activity.resources, R.drawable.ic_reply)
				}
				NotifType.fire -> {
					BitmapFactory.decodeResource(activity.resources, R.drawable.ic_fire)
				}
				NotifType.redRose, NotifType.pinkRose, NotifType.yellowRose, NotifType.whiteRose -> {
					BitmapFactory.decodeResource(activity.resources, R.drawable.ic_rose)
				}
				else -> {
					BitmapFactory.decodeResource(activity.resources, R.drawable.ic_thumbs_up)
				}
			}
		}

		private fun getDisplayableAttributedText(info: String, message: String): SpannableString {
			// Bold black covers the message; dark grey covers the space and info. Example: message
			// "Ram also replied to:" (20) and info "Hi" give 23 chars: bold 0..20, grey 20..23.
			val usernameRange: Int = message.length
			val comment = "$message $info"
			val commentRange: Int = comment.length
			val string = SpannableString(comment)
			string.setSpan(ForegroundColorSpan(Color.BLACK), 0, usernameRange, SPAN_EXCLUSIVE_EXCLUSIVE)
			string.setSpan(StyleSpan(Typeface.BOLD), 0, usernameRange, SPAN_EXCLUSIVE_EXCLUSIVE)
			string.setSpan(ForegroundColorSpan(Color.DKGRAY), usernameRange, commentRange, SPAN_EXCLUSIVE_EXCLUSIVE)
			return string
		}
	}
}
