/*
 * Adapts a fixed avatar string, name and id to the chat library's IUser interface.
 */
package com.alvomex.merosathi.ui.chat

import com.stfalcon.chatkit.commons.models.IUser

class Author(private var avatarString: String, private var name: String, private var id: String) : IUser {
    override fun getAvatar(): String = avatarString
    override fun getName(): String = name
    override fun getId(): String = id
}
