/*
 * Signs a user into Firebase either with an email and password or by turning a Facebook login
 * token into a Firebase credential. onCreate gets the FirebaseAuth instance, registers the
 * Facebook callback and wires the views before any input can fire. Both sign-in paths show a dim
 * overlay with a spinner and lock the inputs through toggleButtonUserInteractions. On success they
 * send a local broadcast of Constants.didUserLoggedIn and finish. The lateinit fields auth and
 * callbackManager are set during onCreate, so the listeners and onActivityResult rely on that
 * having run first.
 */
package com.alvomex.merosathi.ui.loginRegister

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import unnamed.Constants

class LoginActivity : AppCompatActivity() {

    var emailEditText: EditText? = null
    var passwordEditText: EditText? = null
    var registerTextView: TextView? = null
    var loginButton: Button? = null
    var termsPoliciesTextView: TextView? = null
    var progressBar: ProgressBar? = null
    var dimView: View? = null
    var sprite: Circle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        supportActionBar?.setShowHideAnimationEnabled(false)

        setContentView(R.layout.login_screen)
        // Assigned before any click listener or Facebook callback exists, because reading the
        // lateinit field earlier would throw.
        auth = FirebaseAuth.getInstance()
        handleFacebook()

        val gradientView = findViewById<ImageView>(R.id.gradientView)

        val startingGradientColor = ColorUtils.setAlphaComponent(Color.BLUE, 0)
        val endingGradientColor = ColorUtils.setAlphaComponent(Color.RED, 0)

        // The drawable uses opaque blue and red, and the view's 0.5 alpha below makes the whole
        // gradient half transparent.
        val gradient = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                        Color.BLUE,
                        Color.RED)
        )
        gradientView.alpha = 0.5f
        gradientView.setImageDrawable(gradient)

        emailEditText = findViewById(R.id.email_text)
        passwordEditText = findViewById(R.id.password_text)
        registerTextView = findViewById(R.id.lnkRegister)
        termsPoliciesTextView = findViewById(R.id.termsPolicies)
        loginButton = findViewById(R.id.btnLogin)

        loginButton?.setOnClickListener {
            handleLogin()
        }

        //underline
        registerTextView?.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)

        registerTextView?.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            // Finishing here takes the login screen off the back stack, so leaving registration
            // does not return to it.
            finish()
        }

        termsPoliciesTextView?.setText(Helper.getTermsPolicyString())
        termsPoliciesTextView?.setOnClickListener {
            val policyLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.example/#termsOfUse"))
            startActivity(policyLink)
        }

        progressBar = findViewById(R.id.progressBar)
        sprite = Circle()
        // The Circle sprite replaces the default indeterminate drawable; the bar stays hidden
        // until a sign-in starts.
        progressBar?.setIndeterminateDrawable(sprite)
        progressBar?.visibility = View.INVISIBLE

        dimView = findViewById(R.id.dimView)
        dimView?.visibility = View.INVISIBLE
    }

    fun handleFacebook() {
        // Initialize Facebook Login button
        callbackManager = CallbackManager.Factory.create()
        buttonFacebookLogin = findViewById(R.id.fb_login_button)
        buttonFacebookLogin.setPermissions(mutableListOf("email", "public_profile"))
        // The Facebook SDK only reports its result through this callback once onActivityResult
        // forwards the data to callbackManager.
        buttonFacebookLogin.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                // The overlay and input lock are posted to the UI thread, while the token exchange
                // below starts right after that post.
                runOnUiThread {
                    toggleButtonUserInteractions(false)
                    progressBar?.visibility = View.VISIBLE
                    dimView?.visibility = View.VISIBLE
                    dimView?.bringToFront()
                    progressBar?.bringToFront()
                }
                handleFacebookAccessToken(loginResult?.accessToken)


            }

            override fun onCancel() {
                // Cancel and error only log, and neither touches the overlay or the input state.
                Log.d("facebook:onCancel", "FB Login cancelled")
            }

            override fun onError(exception: FacebookException?) {
                Log.d("facebook:onCancel", exception.toString())
            }
        })

    }

    /**
     * Exchanges the Facebook access token for a Firebase credential, and a null token stops here
     * without any sign-in attempt.
     */
    fun handleFacebookAccessToken(token: AccessToken?) {
        Log.d("Fb access token", "handleFacebookAccessToken:" + token)
        if (token == null) return

        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful && auth.currentUser != null) {
                        // Sign in success, update UI with the signed-in user's information
                        runOnUiThread {
                            Log.d("Login", "signInWithEmail:success")

                            // The broadcast is skipped if the application context is null, but the
                            // overlay is still cleared and the screen still finishes.
                            val context = MeroSathiApplication.getContext()
                            if (context != null) {
                                val intent = Intent(Constants.didUserLoggedIn)
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                            }

                            progressBar?.visibility = View.INVISIBLE
                            dimView?.visibility = View.INVISIBLE
                            toggleButtonUserInteractions(true)
                            finish()
                        }

                    } else {
                        // If sign in fails, display a message to the user.
                        runOnUiThread {
                            Log.w("Login", "signInWithEmail:failure", task.exception)
                            MaterialDialog(this).show {
                                cornerRadius(16f)
                                title(text = "Authentication failed.")
                                message(text = "Please re-enter your correct email, password and try again!")
                            }
                            progressBar?.visibility = View.INVISIBLE
                            dimView?.visibility = View.INVISIBLE
                            toggleButtonUserInteractions(true)
                        }

                    }
                }
    }

    /**
     * Forwarding every result lets the Facebook SDK pick out its own login request and call the
     * registered FacebookCallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Covers the email and password fields, the register link and the login button, but not the
     * Facebook button or the terms link.
     */
    fun toggleButtonUserInteractions(enable: Boolean) {
        emailEditText?.setEnabled(enable)
        passwordEditText?.setEnabled(enable)
        registerTextView?.setEnabled(enable)
        loginButton?.setEnabled(enable)
    }

    fun handleLogin() {
        if (emailEditText?.text?.length == 0 || passwordEditText?.text?.length == 0) {
            MaterialDialog(this).show {
                cornerRadius(16f)
                title(text = "Empty field Detected")
                message(text = "All fields are required")
            }
        } else {
            if (emailEditText != null && passwordEditText != null) {
                // Both texts are read before the overlay appears, so later edits cannot change
                // what is sent.
                val emailText = emailEditText!!.text.toString()
                val passText = passwordEditText!!.text.toString()
                progressBar?.visibility = View.VISIBLE
                dimView?.visibility = View.VISIBLE
                dimView?.bringToFront()
                progressBar?.bringToFront()
                toggleButtonUserInteractions(false)

                auth.signInWithEmailAndPassword(emailText, passText)
                    .addOnCompleteListener(this) { task ->
                        progressBar?.visibility = View.INVISIBLE
                        dimView?.visibility = View.INVISIBLE
                        toggleButtonUserInteractions(true)
                        if (task.isSuccessful && auth.currentUser != null) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("Login", "signInWithEmail:success")
                            runOnUiThread {
                                val intent = Intent(Constants.didUserLoggedIn)
                                // This broadcast uses the activity as its context, while the
                                // Facebook path uses the application context.
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                                finish()
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            runOnUiThread {
                                Log.w("Login", "signInWithEmail:failure", task.exception)
                                MaterialDialog(this).show {
                                    cornerRadius(16f)
                                    title(text = "Authentication failed.")
                                    message(text = "Please re-enter your correct email, password and try again!")
                                }
                                toggleButtonUserInteractions(true)
                            }

                        }
                    }.addOnFailureListener(OnFailureListener {
                        // The completion listener also runs for a failed task, so the inputs may
                        // be re-enabled more than once; setting enabled to true again leaves the
                        // same state.
                        toggleButtonUserInteractions(true)
                    })
            }
        }
    }

    override fun onStart() {
        super.onStart()

        this.window.decorView.apply {
            // Set on every start, so the navigation bar is hidden again after coming back from
            // another activity such as the policy browser.
            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

    }

    /**
     * The empty body without a super call ignores the back button, so this screen closes only
     * after a successful sign-in or when opening registration.
     */
    override fun onBackPressed() {

    }

    //Firebase
    private lateinit var auth: FirebaseAuth
    /**
     * Created in handleFacebook and read in onActivityResult, so a result arriving before onCreate
     * would find it uninitialised.
     */
    lateinit var callbackManager: CallbackManager

    lateinit var buttonFacebookLogin: LoginButton
}
