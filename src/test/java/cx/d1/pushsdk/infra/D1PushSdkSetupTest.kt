/*
 * Checks that a first setup registers a new UUID device id, sends its push token and fetches
 * categories from version 1. It also checks that a second setup sends update with the same id
 * instead of a second register.
 */
package cx.d1.pushsdk.infra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class D1PushSdkSetupTest : SdkTestBase() {

    @Test
    fun setupRegistersANewDeviceThenUpdatesItOnTheNextStart() {
        setup()
        val register = awaitEvent("register")
        val deviceId = register["did"].asString
        // Round-tripping through UUID.fromString fails unless the id is a canonical UUID string.
        assertEquals(deviceId, UUID.fromString(deviceId).toString())
        assertEquals("app-1", register["gid"].asString)
        val pushToken = awaitEvent("pushtoken")
        assertEquals(deviceId, pushToken["did"].asString)
        assertEquals(D1PushSdk.getToken(), pushToken.field("pnst"))
        assertEquals(2L, await { storedCategoriesVersion() })
        assertTrue(server.requests.any { it.path == "/categories?gid=app-1&version=1" })

        setup()
        assertEquals(deviceId, awaitEvent("update")["did"].asString)
        awaitEvent("pushtoken", 2)
        assertEquals(1, events("register").size)
    }
}
