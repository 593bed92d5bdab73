package com.alvomex.merosathi.Service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.alvomex.merosathi.MainActivity
import com.alvomex.merosathi.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Every notification raised here opens MainActivity.
 */
class MyFirebaseMessagingService: FirebaseMessagingService() {



    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")
        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        handleNow(remoteMessage.data)

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            showNotification(it)
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }

    }


    fun showNotification(notif:RemoteMessage.Notification){
        // A missing title or body becomes an empty string.
        val body = notif.body ?: ""
        val title = notif.title ?:""

        sendNotification(body , title)

    }

    /**
     * Called when the FCM registration token is refreshed.
     */
    override fun onNewToken(token: String) {
        // The token itself is kept out of the log.
        Log.d(TAG, "Refreshed token received")

        sendRegistrationToServer(token)
    }

    private fun scheduleJob() {
    }

    /**
     * Shows a notification built from the data payload.
     */
    private fun handleNow(messageData:Map<String,String>) {
        Log.d(TAG, "Short lived task is done.")


        // A missing title or body becomes an empty string, as in showNotification.
        sendNotification(messageData["body"] ?: "", messageData["title"] ?: "")

    }

    /**
     * Only logs that the token would be sent; nothing is sent.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String?) {


        Log.d(TAG, "sendRegistrationTokenToServer()")
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String, title: String) {

        val intent = Intent(this, MainActivity::class.java)
        // Activities above an existing MainActivity are closed rather than stacking another copy
        // on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Every notification shares request code 0, and FLAG_ONE_SHOT lets the pending intent be
        // used only once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT)

        // On Android 8.0 and above, a notification only shows if this ID matches the channel
        // created below.
        val channelId = "com.alvomex.merosathi.messaging"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_notif)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android 8.0. Creating a channel that already exists changes
        // nothing, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Message Notification"
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // With a fixed ID, each new notification replaces the previous one instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        private const val TAG = "MyFirebaseMsgService"
    }

}
