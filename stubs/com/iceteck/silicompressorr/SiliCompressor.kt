// Stand-in for SiliCompressor (com.iceteck.silicompressorr), written from the app's call sites.
package com.iceteck.silicompressorr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.IOException

class SiliCompressor(context: Context?) {

    /** Decodes the file scaled to fit about 1024 px, re-encodes it as JPEG quality 70 and returns that image. */
    @Throws(IOException::class)
    fun getCompressBitmap(imagePath: String): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imagePath, bounds)
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) sampleSize *= 2
        val bitmap = BitmapFactory.decodeFile(imagePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: throw IOException("Cannot decode image $imagePath")
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        val bytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Cannot re-read compressed $imagePath")
    }

    private companion object {
        const val MAX_SIDE = 1024
        const val QUALITY = 70
    }
}
