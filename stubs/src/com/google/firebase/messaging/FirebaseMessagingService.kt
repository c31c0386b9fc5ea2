// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: an Android Service that the
// host hands push messages to; onMessageReceived does nothing until a subclass overrides it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage) {}
}
