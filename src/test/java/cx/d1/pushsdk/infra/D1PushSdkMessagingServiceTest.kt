/*
 * Checks the messaging service against D1PushServer. Each test sets up with auto registration,
 * waits for categories version 2 and the register event, then feeds in messages built from string
 * extras. It then watches the server's requests and the stored categories version.
 */
package cx.d1.pushsdk.infra

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class D1PushSdkMessagingServiceTest : SdkTestBase() {

    /**
     * Created before the SDK is set up; every test calls setup before it sends a message.
     */
    private val service = Robolectric.setupService(D1PushSdkMessagingService::class.java)

    private fun message(vararg extras: Pair<String, String>) =
        RemoteMessage(Bundle().apply { extras.forEach { putString(it.first, it.second) } })

    private fun startWithCategories(): String {
        setup()
        await { storedCategoriesVersion() }
        return awaitEvent("register")["did"].asString
    }

    @Test
    fun onlyAD1MessageSendsANotifyEvent() {
        val deviceId = startWithCategories()
        // A blank _d1_mid gives no notify event, so the single notify awaited belongs to the
        // second message, and the count of 1 confirms it.
        service.onMessageReceived(message("_d1_mid" to " "))
        service.onMessageReceived(message("_d1_mid" to "message-11"))
        val notify = awaitEvent("notify")
        assertEquals(listOf(deviceId, "message-11", "received"),
            listOf(notify["did"].asString, notify.field("mid"), notify.field("tp")))
        assertEquals(1, events("notify").size)
    }

    @Test
    fun aNewerCategoriesVersionRefetchesTheCategories() {
        startWithCategories()
        server.categoriesVersion = 5
        // Not newer than the stored version 2: no refetch.
        service.onMessageReceived(message("_d1_mid" to "message-12", "_d1_cv" to "2"))
        awaitEvent("notify")
        // Gives a wrong refetch time to happen, since the absence of a request cannot be awaited.
        Thread.sleep(500)
        assertEquals(2L, storedCategoriesVersion())
        service.onMessageReceived(message("_d1_mid" to "message-13", "_d1_cv" to "5"))
        assertEquals(5L, await { storedCategoriesVersion()?.takeIf { it == 5L } })
        // The test expects exactly one request with version=2, sent with the stored version rather
        // than the message's 5. This shows that message-12 fetched nothing and message-13 fetched
        // once.
        assertEquals(1, server.requests.count { it.path == "/categories?gid=app-1&version=2" })
        // With no category stored, a message's version counts as newer.
        inBackground { D1PushSdk.buildDatabase().categoryDao().remove() }
        server.categoriesVersion = 6
        service.onMessageReceived(message("_d1_mid" to "message-14", "_d1_cv" to "6"))
        assertEquals(6L, await { storedCategoriesVersion() })
    }
}
