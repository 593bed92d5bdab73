// Stand-in for Album's AlbumFile (com.yanzhenjie.album), written from the app's call sites.
package com.yanzhenjie.album;

/** A picked file. Java, so callers read it both as getPath() and as .path. */
public class AlbumFile {
    private String mPath;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }
}
