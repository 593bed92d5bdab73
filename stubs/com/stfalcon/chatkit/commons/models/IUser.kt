// Stand-in for ChatKit's IUser (com.stfalcon.chatkit), written from the app's call sites.
package com.stfalcon.chatkit.commons.models

/** The author of a message: its id decides outgoing or incoming, its avatar is drawn beside incoming ones. */
interface IUser {
    fun getId(): String
    fun getName(): String
    fun getAvatar(): String
}
