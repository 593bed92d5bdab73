/*
 * Loads chat images with Glide for the chat UI library, clears each view's background, and makes a
 * tapped image open the partner's profile through ChatImageClickListener.
 */
package com.alvomex.merosathi.ui.chat

import android.graphics.Color
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.stfalcon.chatkit.commons.ImageLoader

class ChatImageLoader(val activity: ChatActivity): ImageLoader {
    override fun loadImage(imageView: ImageView?, url: String?, payload: Any?) {
        imageView?.let{ Glide.with(activity).load(url).into(it) }
        imageView?.setBackgroundColor(Color.TRANSPARENT)
        imageView?.setOnClickListener( ChatImageClickListener(this) )
    }
}
