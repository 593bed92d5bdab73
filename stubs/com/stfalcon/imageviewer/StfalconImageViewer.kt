// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer), written from the app's call sites.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import com.stfalcon.imageviewer.loader.ImageLoader
import kotlin.math.abs

/**
 * A full-screen dialog paging through the images (swipe sideways), each drawn by the ImageLoader,
 * with the overlay view on top. Back closes it; a vertical fling closes it when swipe-to-dismiss is on.
 */
class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    private val images: List<T> = ArrayList(builder.images ?: emptyList())
    private val pager = ViewPager(builder.context)
    private val dialog = Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar)

    init {
        pager.setBackgroundColor(Color.BLACK)
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = images.size
            override fun isViewFromObject(view: View, item: Any): Boolean = view === item
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // A plain ImageView, so this stub offers no pinch or double-tap zoom, unlike the
                // library's viewer, which zooms its images.
                val imageView = ImageView(container.context)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                if (builder.swipeToDismiss) {
                    val detector = GestureDetector(container.context, object : GestureDetector.SimpleOnGestureListener() {
                        override fun onDown(e: MotionEvent): Boolean = true
                        // This stub closes on any mostly vertical fling, without the library's
                        // drag, where the image follows the finger and the background fades as it
                        // is swiped away.
                        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                            if (abs(velocityY) <= abs(velocityX)) return false
                            dismiss()
                            return true
                        }
                    })
                    imageView.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
                }
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                builder.imageLoader.loadImage(imageView, images[position])
                return imageView
            }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                builder.imageChangeListener?.onImageChange(position)
            }
        })
        pager.setCurrentItem(builder.startPosition, false)

        val root = FrameLayout(builder.context)
        root.addView(pager, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        builder.overlayView?.let { root.addView(it, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) }
        dialog.setContentView(root)
        if (builder.hiddenStatusBar) dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.setOnDismissListener { builder.dismissListener?.onDismiss() }
    }

    fun dismiss() {
        dialog.dismiss()
    }

    private fun show(animate: Boolean): StfalconImageViewer<T> {
        dialog.show()
        if (animate) {
            pager.alpha = 0f
            pager.animate().alpha(1f).setDuration(200).start()
        }
        return this
    }

    class Builder<T>(internal val context: Context, internal val images: List<T>?, internal val imageLoader: ImageLoader<T>) {
        internal var hiddenStatusBar = true
        internal var swipeToDismiss = true
        internal var startPosition = 0
        internal var imageChangeListener: OnImageChangeListener? = null
        internal var dismissListener: OnDismissListener? = null
        internal var overlayView: View? = null

        fun withHiddenStatusBar(value: Boolean): Builder<T> = apply { hiddenStatusBar = value }
        fun allowSwipeToDismiss(value: Boolean): Builder<T> = apply { swipeToDismiss = value }
        fun withStartPosition(position: Int): Builder<T> = apply { startPosition = position }
        fun withImageChangeListener(listener: OnImageChangeListener): Builder<T> = apply { imageChangeListener = listener }
        fun withDismissListener(listener: OnDismissListener): Builder<T> = apply { dismissListener = listener }
        fun withOverlayView(view: View): Builder<T> = apply { overlayView = view }

        fun show(animate: Boolean): StfalconImageViewer<T> = StfalconImageViewer(this).show(animate)
    }
}
