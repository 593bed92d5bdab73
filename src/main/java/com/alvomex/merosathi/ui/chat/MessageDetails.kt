/*
 * Wraps a stored Message so the chat UI library can show it as a text or image message, mapping
 * its fields onto the library's message interfaces.
 */
package com.alvomex.merosathi.ui.chat

import com.alvomex.merosathi.ui.messages.Message
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import com.stfalcon.chatkit.commons.models.MessageContentType
import java.util.Date

class MessageDetails(val message : Message,private val senderName : String, private val receiverName : String, private val urlString: String?):
    IMessage, MessageContentType.Image{
    override fun getId(): String = message.id ?: ""
    /**
     * ts counts seconds and is scaled to milliseconds, so a ts of 2 becomes 2000.
     */
    override fun getCreatedAt(): Date =  Date((message.ts*1000L).toLong())
    /**
     * A null urlString becomes an empty avatar string.
     */
    override fun getUser(): IUser = if(urlString==null) Author( "",senderName,message.s) else Author(urlString,senderName,message.s)
    override fun getText(): String = message.m
    override fun getImageUrl(): String? = message.url
}
