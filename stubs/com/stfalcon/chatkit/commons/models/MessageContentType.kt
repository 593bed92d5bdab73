// Stand-in for ChatKit's MessageContentType (com.stfalcon.chatkit), written from the app's call sites.
package com.stfalcon.chatkit.commons.models

interface MessageContentType {
    /** A message that shows an image; a null url makes it a plain text message. */
    interface Image {
        fun getImageUrl(): String?
    }
}
