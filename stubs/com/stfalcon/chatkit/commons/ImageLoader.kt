// Stand-in for ChatKit's ImageLoader (com.stfalcon.chatkit), written from the app's call sites.
package com.stfalcon.chatkit.commons

import android.widget.ImageView

/** Draws an image url into a view of the message list (avatars and image messages). */
interface ImageLoader {
    fun loadImage(imageView: ImageView?, url: String?, payload: Any?)
}
