/*
 * Goes through the SDK's public calls in order against D1PushServer: setup, waiting for the
 * categories, then the token, user and notification calls, then a push message. The run ends once
 * the notify event for that message arrives.
 */
package cx.d1.pushsdk.infra

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The host app's part: set the SDK up, make the public calls, hand it a push message. The D1 Push
 * server stand-in prints each request it receives.
 */
@RunWith(RobolectricTestRunner::class)
class D1PushSdkExample : SdkTestBase() {

    @Test
    fun run() {
        println("D1 Push server stand-in on ${server.baseUrl}")
        D1PushSdk.setup(app, D1PushSdkConfig(appId = "example-app", baseUrl = server.baseUrl))
        // Waits until a categories version is stored, which shows that setup's categories fetch
        // has finished.
        await { storedCategoriesVersion() }
        D1PushSdk.registerPushToken("example-token", "alice", "alice-hash")
        D1PushSdk.linkUser("alice", "alice-hash", mapOf("plan" to "gold"))
        D1PushSdk.unlinkUser("alice", "alice-hash")
        D1PushSdk.cleanLinksUser("alice", "alice-hash")
        D1PushSdk.disableNotification("alice", "alice-hash")
        // The message carries _d1_mid and no _d1_cv, so the categories version passed on is null.
        Robolectric.setupService(D1PushSdkMessagingService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("_d1_mid", "message-1") }))
        awaitEvent("notify")
        println("The server received ${server.requests.size} requests.")
    }
}
