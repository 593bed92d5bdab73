/*
 * Shows the settings list and turns taps into actions: opening legal pages in a browser, opening
 * the libraries screen, composing an email, or logging out after a confirmation. Row labels live
 * in the shared top-level titleArray, which SettingsAdapter reads for both count and text, so the
 * positions matched in itemClickedInListView must follow that list's order. onCreate may append a
 * snowfall entry based on remote config before the adapter is attached. Logging out goes from the
 * dialog into completeLogOut, which signs out of Firebase and the Facebook SDK, sends a local
 * broadcast and returns to MainActivity.
 */
package com.alvomex.merosathi.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.MainActivity
import com.alvomex.merosathi.R
import com.alvomex.merosathi.Service.RemoteConfigController
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.github.ybq.android.spinkit.style.Circle
import com.google.firebase.auth.FirebaseAuth

import unnamed.Constants

/**
 * Top-level and mutable, so it outlives this activity and anything appended stays for later
 * visits. Order is 0 About, 1 Terms of Use, 2 Privacy Policy, 3 Libraries, 4 Account, 5 Contact
 * Us, 6 Log Out, and 7 the optional snowfall entry.
 */
val titleArray: MutableList<String> = mutableListOf("About", "Terms of Use", "Privacy Policy", "Libraries", "Account", "Contact Us", "Log Out")

class SettingsActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.let {
            it.title = "Settings"
            it.setDisplayHomeAsUpEnabled(true)
            
        }


        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_settings)

//        remote configuration
        if (RemoteConfigController.remoteConfig.enableSnowFall) {
            // Because titleArray survives recreation, reopening or rotating would add a second
            // snowfall row without this check. The entry is appended at index 7, after Log Out.
            if (!titleArray.contains("Enable Snowfall effect")) {
                titleArray.add(titleArray.size, "Enable Snowfall effect")
            }
        }

        val listView = findViewById<ListView>(R.id.settingsListView)
        val container = findViewById<ConstraintLayout>(R.id.container)
        // Attached after the snowfall entry may have been added, so the adapter's count already
        // includes it.
        listView.adapter = SettingsAdapter(layoutInflater, container, this)
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Ignores positions beyond the current titleArray.
                if (position >= titleArray.size){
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

    fun itemClickedInListView(v: View, position: Int){
        // Positions 0 and 4 are section headers, and 7 is the snowfall row whose toggle handles
        // its own clicks, so those fall through the when with no action.
        when(position){
            1 ->{
//                terms of use
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/#termsOfUse"))
                startActivity(browserIntent)
            }

            2->{
//                privacy Policy
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/#privacyPolicy"))
                startActivity(browserIntent)
            }
            3 ->{
//            Libraries activity
                startActivity(Intent(this, LibrariesActivity::class.java))
            }

            // Builds a mailto intent with a fixed recipient and subject. EXTRA_EMAIL has to be a
            // String array.
            5 ->{
//                for contact us
                val sendIntent = Intent(Intent.ACTION_SENDTO)
                sendIntent.data = Uri.parse("mailto:")
                sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@support.example"))
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                // Starts only when some app can handle mailto; otherwise the tap does nothing.
                if (sendIntent.resolveActivity(packageManager) != null) {
                    startActivity(sendIntent)
                }
            }
            
            6 -> {
                val mDialog = MaterialDialog(this)
                mDialog.cornerRadius(16f)
                mDialog.title(text = "Are you sure you want to logout?")
                // Button labels are HTML so each can carry its own colour. Confirming runs
                // completeLogOut.
                mDialog.positiveButton(text =  HtmlCompat.fromHtml("<font color='#44D81B'>Log Out</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)) {
//                    show indeterminate view
                    completeLogOut()
                }
                mDialog.negativeButton(text = HtmlCompat.fromHtml("<font color='#B7391F'>Cancel</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)) {
                    mDialog.dismiss()
                }

                mDialog.show()
            }
        }
    }




    // Shows a spinning Circle drawable on the progress bar, signs out of Firebase and, only if a
    // Facebook token exists, the Facebook login manager. It then broadcasts the logout and returns
    // to MainActivity.
    fun completeLogOut(){
        // Looked up as nullable; if the layout has no progressBar the spinner steps are skipped.
        val progressBar = findViewById<ProgressBar?>(R.id.progressBar)
        val sprite = Circle()
        progressBar?.indeterminateDrawable = sprite
        progressBar?.visibility = View.VISIBLE

        val mAuth = FirebaseAuth.getInstance()
        mAuth.signOut()
        if (AccessToken.getCurrentAccessToken() != null){
            LoginManager.getInstance().logOut()
        }

//            broadcast that the user has logged out
        MeroSathiApplication.getContext().let {
            val intent = Intent(Constants.didUserLoggedOut)
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
        val intent = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP, if a MainActivity is already in the task, the activities above it,
        // including this one, are removed.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

}
