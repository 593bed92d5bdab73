// Stand-in for BlurKit's BlurLayout (io.alterac.blurkit), written from the app's call sites.
package io.alterac.blurkit

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

/** A layout that, once startBlur() is called, veils what lies under it with a translucent light grey. */
class BlurLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun startBlur() {
        setBackgroundColor(Color.argb(230, 232, 232, 232))
    }
}
