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

class LibrariesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.let {
            it.title = "Libraries"
            it.setDisplayHomeAsUpEnabled(true)
        }
        setContentView(R.layout.activity_settings)
        val listView = findViewById<ListView>(R.id.settingsListView)
        val container = findViewById<ConstraintLayout>(R.id.container)
        listView.adapter = LibrariesAdapter(layoutInflater, container, this)
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The adapter counts librariesList, but taps index librariesUrlList, so this guard
                // stops a tap from reading past the URL array if the two lengths ever differ.
                if (position >= librariesUrlList.size){
                    return
                }
                view?.let {
                    itemClickedInListView(it, position)
                }
            }
        })

    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }


    /**
     * Opens the URL at the same index as the tapped name, in whichever app handles ACTION_VIEW for
     * it.
     */
    fun itemClickedInListView(v: View, position: Int){
        if (position >= librariesUrlList.size){
            return
        }
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(librariesUrlList[position]))
        startActivity(browserIntent)
    }
}
