/*
 * Shows a set of image URLs as full-screen pages that scroll sideways and start at a chosen image.
 * A floating button closes the screen. The intent extras supply the URL array under
 * "imageUrlArray" and the start index under "currentImageIndex". The array feeds
 * FullImageCollectionAdapter, and the index sets the first scroll position.
 */
package com.alvomex.merosathi.ui.imageCollection

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alvomex.merosathi.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FullPageImageCollectionActivity : AppCompatActivity() {

    private var recyclerView: RecyclerView? = null
    var cancelButton: FloatingActionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the action bar so the images fill the screen.
        supportActionBar?.hide()
        supportActionBar?.setShowHideAnimationEnabled(false)
        setContentView(R.layout.full_page_image_collection)

        val extras = intent.extras

        val currentImageIndex = extras?.getInt("currentImageIndex")

        val imageUrlArray = extras?.getStringArray("imageUrlArray") as Array<String>


        if (imageUrlArray!=null) {


            recyclerView = findViewById(R.id.full_page_recyler_view)
            recyclerView?.adapter = FullImageCollectionAdapter(
                layoutInflater,
                findViewById<ConstraintLayout>(R.id.container),
                imageUrlArray,
                this
            )
            val horizontalLayoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            recyclerView?.setLayoutManager(horizontalLayoutManager)
            // Jumps to the start index without animating. Bundle.getInt returns 0 when the key is
            // missing, so the first image shows by default.
            currentImageIndex?.let { recyclerView?.scrollToPosition(it) }


        }
        cancelButton = findViewById<FloatingActionButton>(R.id.cancel_edit_button)

        cancelButton?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Finishing the activity returns to the screen that opened it.
                finish()
            }

        })
    }
}
