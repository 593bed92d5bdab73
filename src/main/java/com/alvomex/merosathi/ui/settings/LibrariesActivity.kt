/*
 * Shows a list of library names and opens a matching web page when a row is tapped. The two
 * top-level arrays are parallel: index i of librariesList is the label LibrariesAdapter draws, and
 * index i of librariesUrlList is the page opened, so entries must be added, removed or reordered
 * in both together. onCreate attaches the adapter and a click listener that forwards valid taps to
 * itemClickedInListView. The up arrow just finishes the activity.
 */
package com.alvomex.merosathi.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.alvomex.merosathi.R

/**
 * Row labels in display order; LibrariesAdapter takes both its row count and its row text from
 * this array, and each label pairs by index with librariesUrlList (both hold 17 entries).
 */
val librariesList: Array<String> = arrayOf("Firebase/Auth","Firebase/Storage", "Firebase/Firestore", "Firebase/Messaging", "Google-Mobile-Ads-SDK",  "Glide", "Yesterselga - Country Picker", "Yanzhenjie Album", "Ybq - SpinKit", "Afollestad - material-dialogs", "pexels.com", "icons8.com", "silicompressorr", "stfalcon-imageviewer", "jetradarmobile", "paperonboarding","stfalcon-chatkit")

/**
 * Link opened for the label at the same index in librariesList, e.g. position 0 opens the first
 * URL here.
 */
val librariesUrlList: Array<String> = arrayOf("https://firebase.google.com/docs/auth","https://firebase.google.com/docs/storage", "https://firebase.google.com/docs/firestore", "https://firebase.google.com/docs/cloud-messaging", "https://developers.google.com/admob/android/sdk",  "https://github.com/bumptech/glide/blob/master/LICENSE", "https://github.com/yesterselga/country-picker-android", "https://github.com/yanzhenjie/Album/blob/master/LICENSE", "https://github.com/ybq/Android-SpinKit/blob/master/LICENSE", "https://github.com/afollestad/material-dialogs/blob/master/LICENSE.md", "https://www.pexels.com", "https://icons8.com", "https://github.com/Tourenathan-G5organisation/SiliCompressor/blob/master/LICENSE", "https://github.com/stfalcon-studio/StfalconImageViewer/blob/master/LICENSE","https://github.com/JetradarMobile/android-snowfall/blob/master/LICENSE.txt", "https://github.com/Ramotion/paper-onboarding-android/blob/master/LICENSE.md", "https://github.com/stfalcon-studio/ChatKit/blob/master/LICENSE")

class LibrariesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.let {
            it.title = "Libraries"
            it.setDisplayHomeAsUpEnabled(true)
        }
        // Reuses the settings screen layout, so settingsListView and container must exist in
        // activity_settings.
        setContentView(R.layout.activity_settings)
        val listView = findViewById<ListView>(R.id.settingsListView)
        val container = findViewById<ConstraintLayout>(R.id.container)
        // The container is handed to the adapter and used as the parent when each row is inflated.
        listView.adapter = LibrariesAdapter(layoutInflater, container, this)
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Drops taps on rows past the end of the URL array, which could only happen if
                // librariesList held more entries than librariesUrlList.
                if (position >= librariesUrlList.size){
                    return
                }
                // The callback's view is nullable; with a null view the tap is ignored.
                view?.let {
                    itemClickedInListView(it, position)
                }
            }
        })

    }

    // The up arrow finishes this screen, which returns to the activity that started it.
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }


    fun itemClickedInListView(v: View, position: Int){
        if (position >= librariesUrlList.size){
            return
        }
        // Builds an ACTION_VIEW intent from the URL at the tapped index, so the system hands it to
        // an app that can open web links.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(librariesUrlList[position]))
        startActivity(browserIntent)
    }
}
