/*
 * Hosts the bottom-navigation UI: onCreate reads the launch extras, wires the nav controller to
 * the action bar and navView, sets up Album with MediaLoader, and registers this activity on the
 * process lifecycle. When the whole app goes to the background, a task is scheduled to call
 * finishAndRemoveTask after 45 seconds, and returning to the foreground cancels that task. The
 * activity's own onStop drops the message listeners, and onStart restores them along with
 * immersive mode. onDestroy unregisters the process observer.
 */
package com.alvomex.merosathi

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.findNavController
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.Service.MediaLoader
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.messages.MessageManagerFirebase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.grumpyshoe.module.locationmanager.LocationManager
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

/**
 * Top-level, so other code can reach the bar. It is set in onCreate, and reading it before then
 * throws UninitializedPropertyAccessException.
 */
lateinit var navView: BottomNavigationView

class MainActivity : AppCompatActivity(), LifecycleObserver {

    /**
     * Both stay null when the launching intent carries no extras.
     */
    var senderId:String? = null
    var contextName:String? = null
    /**
     * The pending background close, kept so that onAppForegrounded can cancel it.
     */
    var timer:TimerTask? = null
    /**
     * While this is null, permission results fall through to the superclass.
     */
    var locationManager: LocationManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.extras?.let { bundle ->
            senderId = bundle.getString("senderId")
            contextName = bundle.getString("context")
        }

        supportActionBar?.hide()
        supportActionBar?.setShowHideAnimationEnabled(false)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)

        setupActionBarWithNavController(navController)
        navView.setupWithNavController(navController)

        // Register MediaLoader into Album
        MeroSathiApplication.context.let { context ->
            Album.initialize(AlbumConfig.newBuilder(context)
                .setAlbumLoader(MediaLoader()).build())
        }

        // ProcessLifecycleOwner reports ON_START and ON_STOP for the app as a whole, so the two
        // annotated methods below react to the app entering or leaving the background, not to this
        // activity alone.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        // Close the app after it has stayed in the background for 45 seconds
        timer = Timer("background", false).schedule(45000){
            finishAndRemoveTask()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        timer?.cancel()
    }

    override fun onBackPressed() {
        // Back navigation is disabled
    }

    override fun onStart() {
        super.onStart()
        this.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // The listeners dropped in onStop come back here once the session's profile is loaded.
        if (Shared.currentUser.firstName != "") MessageManagerFirebase.loadChatList { }
    }

    override fun onStop() {
        super.onStop()
        MessageManagerFirebase.removeListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The process lifecycle outlives this activity, so the observer added in onCreate goes.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The elvis branch runs when the safe call yields null, as it does while locationManager
        // is unset.
        locationManager?.onRequestPermissionsResult(requestCode, permissions, grantResults) ?: kotlin.run {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }

}
