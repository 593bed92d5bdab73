// Stand-in for Album's AlbumLoader (com.yanzhenjie.album), written from the app's call sites.
package com.yanzhenjie.album;

import android.widget.ImageView;

/** Draws the picker's thumbnails; the app's implementation is set with AlbumConfig. */
public interface AlbumLoader {
    void load(ImageView imageView, AlbumFile albumFile);

    void load(ImageView imageView, String url);
}
