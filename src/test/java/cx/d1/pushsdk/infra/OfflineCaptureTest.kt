/*
 * Checks the offline path. With the server stopped, a useradd event fails and is stored. Once the
 * server is back, a reconnect sends the stored events as one JSON array to /events, and the store
 * is then emptied.
 */
package cx.d1.pushsdk.infra

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class OfflineCaptureTest : SdkTestBase() {

    @Test
    fun aFailedEventIsStoredAndSentAgainOnReconnect() {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        setup(autoRegister = false)
        D1PushSdk.registerDevice("device-10")
        awaitEvent("register")
        await { storedCategoriesVersion() }
        // setup must have registered exactly one network callback. It is kept so that it can be
        // told apart from its replacement.
        val monitor = connectivity.networkCallbacks.single()

        server.stop()
        D1PushSdk.linkUser("user-10")
        val database = D1PushSdk.buildDatabase()
        // Once the event is stored, the global error listener puts a new network monitor in place
        // of the old one.
        await { inBackground { database.eventDao().getEvents() }.takeIf { it.isNotEmpty() } }
        await { connectivity.networkCallbacks.toList().takeIf { it.size == 1 && it[0] !== monitor } }

        server.start()
        val network = ShadowNetwork.newInstance(1)
        // Calling onLost and then onAvailable on the current callback acts as a reconnect, which
        // should trigger the resend.
        connectivity.networkCallbacks.first().run {
            onLost(network)
            onAvailable(network)
        }
        val sent = await { server.requests.singleOrNull { it.path == "/events" } }
        // The /events body must be an array that holds exactly this one event.
        val event = JsonParser.parseString(sent.body).asJsonArray.single().asJsonObject
        assertEquals(listOf("useradd", "device-10", "user-10"),
            listOf(event["type"].asString, event["did"].asString, event.field("userSID")))
        // Sent events leave the store.
        await { inBackground { database.eventDao().getEvents() }.takeIf { it.isEmpty() } }
    }
}
