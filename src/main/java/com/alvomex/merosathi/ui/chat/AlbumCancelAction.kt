/*
 * Shared handler for album picker cancellation; it ignores the result string.
 */
package com.alvomex.merosathi.ui.chat

import com.yanzhenjie.album.Action

internal object AlbumCancelAction : Action<String> {
    override fun onAction(result: String) {
        // cancel

    }
}
