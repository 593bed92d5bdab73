// Stand-in for Album (com.yanzhenjie.album), the image picker, written from the app's call sites.
package com.yanzhenjie.album

import android.app.Activity
import androidx.fragment.app.Fragment
import com.yanzhenjie.album.api.choice.ImageChoice

/** Entry point: initialize once with the loader, then image(...).multipleChoice()...start(). */
object Album {
    internal var config: AlbumConfig? = null

    @JvmStatic
    fun initialize(config: AlbumConfig) {
        this.config = config
    }

    @JvmStatic
    fun image(activity: Activity): ImageChoice = ImageChoice(activity)

    @JvmStatic
    fun image(fragment: Fragment): ImageChoice = ImageChoice(fragment.requireContext())
}
