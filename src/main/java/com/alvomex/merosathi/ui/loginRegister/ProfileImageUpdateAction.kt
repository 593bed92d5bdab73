package com.alvomex.merosathi.ui.loginRegister

import com.yanzhenjie.album.Action

/**
 * It has no state, so one shared instance serves every picker call.
 */
object ProfileImageUpdateAction : Action<String> {
    override fun onAction(result: String) {
        //We just move ahead with actions and not check status of the result.
    }
}
