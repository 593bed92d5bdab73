/*
 * Kinds of notification that parsing produces and the notification screen branches on.
 */
package com.alvomex.merosathi.ui.notifs

enum class NotifType {
    none,
    redRose,
    pinkRose,
    yellowRose,
    whiteRose,
    love,
    fire,
    feedComment,
    feedCommentLike,
    reply,
    up,
    down
}
