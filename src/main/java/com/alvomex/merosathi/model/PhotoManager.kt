/*
 * Opens a multiple-choice image picker, with a camera tile, two columns and at most two picks,
 * from either an activity or a fragment. Both overloads share mAlbumFiles: it is passed as the
 * checked list, so earlier picks start checked. A confirmed result replaces it before the callback
 * runs.
 */
package com.alvomex.merosathi.model

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget

object PhotoManager {
    /**
     * Starts empty and is only replaced by a confirmed result, never appended to.
     */
    var mAlbumFiles : ArrayList<AlbumFile> = ArrayList()

    fun selectImage(activity : AppCompatActivity, context: Context, onPhotoSelected: (albumFiles: ArrayList<AlbumFile>) -> Unit,
                    onDismiss: () -> Unit) {
        Album.image(activity)
            .multipleChoice()
            .camera(true)
            .columnCount(2)
            .selectCount(2)
            .checkedList(mAlbumFiles)
            .widget(
                Widget.newDarkBuilder(context)
                    .title("Photos")
                    .build()
            )
            .onResult{ result ->
                mAlbumFiles = result
                // The callback gets the very list now stored, not a copy.
                onPhotoSelected(mAlbumFiles)
            }
            .onCancel{
                // Cancelling leaves mAlbumFiles unchanged, so the earlier picks stay checked next
                // time.
                onDismiss()
            }
            .start()
    }

    /**
     * Mirrors the activity overload step for step, so a settings change must be made in both.
     */
    fun selectImage(fragment: Fragment, context: Context, onPhotoSelected: (albumFiles: ArrayList<AlbumFile>) -> Unit,
                    onDismiss: () -> Unit) {
        Album.image(fragment)
            .multipleChoice()
            .camera(true)
            .columnCount(2)
            .selectCount(2)
            .checkedList(mAlbumFiles)
            .widget(
                Widget.newDarkBuilder(context)
                    .title("Photos")
                    .build()
            )
            .onResult{ result ->
                mAlbumFiles = result
                onPhotoSelected(mAlbumFiles)
            }
            .onCancel{
                onDismiss()
            }
            .start()
    }

}
