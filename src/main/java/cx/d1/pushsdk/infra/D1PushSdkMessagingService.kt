/*
 * Handles incoming push messages. For those D1PushSdk accepts as its own, it first reports a
 * received event, then passes on the categories version from the _d1_cv extra, or null when that
 * extra is missing or not a number.
 */
package cx.d1.pushsdk.infra

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the push messages; only D1 messages are reported to the D1 Push server.
 */
class D1PushSdkMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (D1PushSdk.isD1Message(message)) {
            D1PushSdk.sendNotifyEvent(D1PushSdkEventTypeEnum.RECEIVED, message, null)
            // "_d1_cv" carries the categories version the message was sent with.
            D1PushSdk.getCategoriesWhenReceiveNotification(
                message.toIntent().extras?.getString("_d1_cv")?.toLongOrNull()
            )
        }
    }
}
