/*
 * Shows a registration screen that takes an email and two password entries, checks them locally,
 * then creates a Firebase Auth account. While the request runs, showSpinner shows a spinner and a
 * dim overlay and turns off input through toggleButtonUserInteractions, and dismissSpinner undoes
 * both. On success the new uid goes into Shared.currentUser, and the screen hands off to
 * RegisterFormActivity and closes itself. On failure a dialog shows the error. The login link
 * opens LoginActivity, and the terms text opens a web page.
 */
package com.alvomex.merosathi.ui.loginRegister

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.Shared
import com.github.ybq.android.spinkit.style.Circle
import com.google.firebase.auth.FirebaseAuth

class RegisterActivity : AppCompatActivity() {

    var emailEditText: EditText? = null
    var passwordEditText: EditText? = null
    var retypePasswordText: EditText? = null

    var termsPoliciesTextView: TextView? = null
    var loginTextView: TextView? = null
    var registerButton: Button? = null
    var progressBar: ProgressBar? = null
    var sprite: Circle? = null

    /**
     * Set in onCreate before any listener that uses it can run.
     */
    private lateinit var auth: FirebaseAuth


    var dimView: View? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        supportActionBar?.setShowHideAnimationEnabled(false)
        setContentView(R.layout.register_screen)

        auth = FirebaseAuth.getInstance()

        val gradientView = findViewById<ImageView>(R.id.gradientView)

        val start = ColorUtils.setAlphaComponent(Color.BLUE,0)
        val end = ColorUtils.setAlphaComponent(Color.RED,0)

        // A blue-to-red horizontal gradient, drawn at half opacity by the alpha set on the view
        // below.
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                Color.BLUE,
                Color.RED
            )
        )
        gradientView.alpha = 0.5f
        gradientView.setImageDrawable(gradientDrawable)
        emailEditText = findViewById(R.id.email_text)
        passwordEditText = findViewById(R.id.password_text)
        retypePasswordText = findViewById(R.id.retype_password_text)
        loginTextView = findViewById(R.id.lnkLogin)
        registerButton = findViewById(R.id.btnRegister)
        progressBar = findViewById(R.id.progressBar)

        // The spinner's animation replaces the bar's default drawable, and the bar stays hidden
        // until showSpinner.
        sprite = Circle()
        progressBar?.indeterminateDrawable = sprite
        progressBar?.visibility = View.INVISIBLE

        dimView = findViewById(R.id.dimView)
        dimView?.visibility = View.INVISIBLE



        registerButton?.setOnClickListener {
            // If a field were null, the nullable toString gives the text "null", not "", so the
            // empty check would not catch it.
            val email = emailEditText?.text.toString()
            val pass = passwordEditText?.text.toString()
            val rePass = retypePasswordText?.text.toString()

            //do some vlid test
            if (emailPassVerified(email, pass, rePass)) {
                showSpinner()
                auth.createUserWithEmailAndPassword(email, pass)
                    .addOnCompleteListener() {
                        // The complete listener runs for success and failure alike, so the spinner
                        // is dismissed on either outcome.
                        if (it.isSuccessful) {
                            runOnUiThread {
                                // The !! throws if auth.currentUser is null after a successful
                                // task.
                                Shared.currentUser.id = auth.currentUser?.uid!!
                                val intent = Intent(this, RegisterFormActivity::class.java)
                                startActivity(intent)
                                // finish removes this screen from the back stack, so back
                                // navigation cannot return to it.
                                finish()
                            }


                        }

                        dismissSpinner()

                    }
                    .addOnFailureListener(){
                        dismissSpinner()
                        // The Firebase message is used when present, with a fixed hint as the
                        // fallback.
                        val msg = it.localizedMessage ?: "Please make sure its a valid email adress and you have a strong password!"
                        MaterialDialog(this).show {
                            cornerRadius(16f)
                            title(text = "Error signing up!")
                            message(text = msg)
                        }
                    }
            }
        }
        // The paint flags are set to the underline flag alone, replacing any flags the view had.
        loginTextView?.apply {
            paintFlags = Paint.UNDERLINE_TEXT_FLAG
        }
        loginTextView?.setOnClickListener {

            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        termsPoliciesTextView = findViewById(R.id.termsPolicies)
        termsPoliciesTextView?.text = Helper.getTermsPolicyString()
        termsPoliciesTextView?.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/#termsOfUse"))
            startActivity(browserIntent)
        }
    }

    /**
     * The overlay is brought to the front so it covers the form while inputs are disabled.
     */
    fun showSpinner() {
        progressBar?.visibility = View.VISIBLE
        dimView?.visibility = View.VISIBLE
        toggleButtonUserInteractions(false)
        dimView?.bringToFront()
    }

    fun dismissSpinner() {
        progressBar?.visibility = View.INVISIBLE
        dimView?.visibility = View.INVISIBLE
        toggleButtonUserInteractions(true)
    }

    /**
     * Leaves out the super call, so the back button does nothing on this screen.
     */
    override fun onBackPressed() {

    }

    override fun onStart() {
        super.onStart()

        // Hides the navigation bar in sticky immersive mode, and this is applied again each time
        // the activity starts.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    fun emailPassVerified(email: String, pass: String, rePass: String): Boolean {
        if (email == "" || pass == "" || rePass == "") {
            MaterialDialog(this).show {
                cornerRadius(16f)
                title(text = "Empty field Detected")
                message(text = "All fields are required")
            }
            return false
        }

        if (pass != rePass) {
            MaterialDialog(this).show {
                cornerRadius(16f)
                title(text = "Password does not match!")
                message(text = "Please make sure both the password match.")
            }
            return false
        }

        return true
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Turns the three inputs, the login link and the register button on or off together, so no
     * second request or navigation can start mid-signup.
     */
    fun toggleButtonUserInteractions(enable: Boolean) {
        emailEditText?.isEnabled = enable
        passwordEditText?.isEnabled = enable
        retypePasswordText?.isEnabled = enable
        loginTextView?.isEnabled = enable

        registerButton?.isEnabled = enable
    }
}
