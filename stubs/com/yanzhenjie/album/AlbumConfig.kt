// Stand-in for Album's AlbumConfig (com.yanzhenjie.album), written from the app's call sites.
package com.yanzhenjie.album

import android.content.Context

class AlbumConfig private constructor(val albumLoader: AlbumLoader?) {

    class Builder internal constructor(context: Context) {
        private var albumLoader: AlbumLoader? = null

        fun setAlbumLoader(loader: AlbumLoader): Builder = apply { albumLoader = loader }
        fun build(): AlbumConfig = AlbumConfig(albumLoader)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
