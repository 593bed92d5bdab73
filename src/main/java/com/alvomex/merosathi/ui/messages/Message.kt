/*
 * Holds a chat message's fields, with id and url optional.
 */
package com.alvomex.merosathi.ui.messages

data class Message(
    val m: String,
    val r: String,
    val s: String,
    val ts: Double,
    var id: String = "",
    var url: String? = null
)
