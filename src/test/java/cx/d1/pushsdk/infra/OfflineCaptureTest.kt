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
        assertEquals(1, connectivity.networkCallbacks.size)

        server.stop()
        D1PushSdk.linkUser("user-10")
        val database = D1PushSdk.buildDatabase()
        // Once the event is stored, the global error listener registers one more network monitor.
        await { inBackground { database.eventDao().getEvents() }.takeIf { it.isNotEmpty() && connectivity.networkCallbacks.size > 1 } }

        server.start()
        val network = ShadowNetwork.newInstance(1)
        connectivity.networkCallbacks.first().run {
            onLost(network)
            onAvailable(network)
        }
        val sent = await { server.requests.singleOrNull { it.path == "/events" } }
        val event = JsonParser.parseString(sent.body).asJsonArray.single().asJsonObject
        assertEquals(listOf("useradd", "device-10", "user-10"),
            listOf(event["type"].asString, event["did"].asString, event.field("userSID")))
    }
}
