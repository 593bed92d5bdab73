// Stand-in for StfalconImageViewer's ImageLoader (com.stfalcon.imageviewer), written from the app's call sites.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

/** Draws one image of the viewer into its page. Java, so overrides may take nullable or non-null parameters. */
public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
