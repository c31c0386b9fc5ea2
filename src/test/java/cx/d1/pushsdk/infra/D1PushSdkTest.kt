/*
 * Covers D1PushSdk's public calls one by one. Each test sets up the SDK against D1PushServer, with
 * or without auto registration, then finds the /event bodies by type and compares their top-level
 * and event fields. Robolectric shadows supply the app version and notification state that the
 * events report.
 */
package cx.d1.pushsdk.infra

import android.app.NotificationManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import cx.d1.pushsdk.exceptions.D1PushSdkInvalidDeviceIdException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class D1PushSdkTest : SdkTestBase() {

    /** Registers with autoRegister and returns the new device id. */
    private fun startRegistered(): String {
        setup()
        awaitEvent("pushtoken")
        return awaitEvent("register")["did"].asString
    }

    @Test
    fun registerDeviceStoresTheFirstIdAndCallsWaitForIt() {
        setup(autoRegister = false)
        // Called before any device is registered; the test expects no useradd to result from it,
        // even later.
        D1PushSdk.linkUser("user-2")
        // The id is trimmed. The later calls, with another id or none, still send device-2, so
        // only the first id is kept.
        D1PushSdk.registerDevice(" device-2 ")
        D1PushSdk.registerDevice("device-other")
        D1PushSdk.registerDevice()
        // Waits for the third register, so all three calls have been sent before the check.
        awaitEvent("register", 3)
        assertEquals(listOf("device-2", "device-2", "device-2"), events("register").map { it["did"].asString })
        assertTrue(events("useradd").isEmpty())
    }

    @Test(expected = D1PushSdkInvalidDeviceIdException::class)
    fun registerDeviceRejectsABlankId() {
        setup(autoRegister = false)
        D1PushSdk.registerDevice("  ")
    }

    @Test
    fun updateDeviceSendsTheDeviceState() {
        // Set before setup, so that APP_VERSION reads 1.2.3 from the package manager.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.3"
        val deviceId = startRegistered()
        D1PushSdk.updateDevice()
        val update = awaitEvent("update")
        assertEquals(deviceId, update["did"].asString)
        // Compared as strings: field reads every JSON value with asString, so the boolean enabled
        // becomes "true".
        assertEquals(listOf("true", Build.VERSION.RELEASE, "1.2.3", Build.MODEL),
            update.fields("enabled", "os", "appv", "devi"))
    }

    @Test
    fun registerPushTokenFetchesTheTokenAndKeepsIt() {
        setup(autoRegister = false)
        D1PushSdk.registerDevice("device-4")
        D1PushSdk.registerPushToken()
        val token = awaitEvent("pushtoken").field("pnst")
        // Here the token task is already complete, so result can be read directly.
        assertEquals(FirebaseMessaging.getInstance().token.result, token)
        assertEquals(token, D1PushSdk.getToken())
    }

    @Test
    fun registerPushTokenSendsTheGivenTokenAndUser() {
        // Turning notifications off makes PUSH_ENABLED false, which the event's enabled field then
        // reports.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val deviceId = startRegistered()
        D1PushSdk.registerPushToken("token-5", "user-5", "hash-5")
        // The second pushtoken, because setup with auto registration already sent one.
        val pushToken = awaitEvent("pushtoken", 2)
        assertEquals(deviceId, pushToken["did"].asString)
        assertEquals(listOf("false", "token-5", "user-5", "hash-5"),
            pushToken.fields("enabled", "pnst", "userSID", "userHash"))
    }

    @Test
    fun disableNotificationSendsTheLastTokenDisabled() {
        startRegistered()
        D1PushSdk.disableNotification("user-6", "hash-6")
        val pushToken = awaitEvent("pushtoken", 2)
        // The test expects the token the SDK kept, sent with enabled false.
        assertEquals(listOf("false", D1PushSdk.getToken(), "user-6", "hash-6"),
            pushToken.fields("enabled", "pnst", "userSID", "userHash"))
    }

    @Test
    fun linkUserSendsTheUserAndData() {
        val deviceId = startRegistered()
        D1PushSdk.linkUser("user-7", "hash-7", mapOf("plan" to "gold"))
        val userAdd = awaitEvent("useradd")
        assertEquals(deviceId, userAdd["did"].asString)
        assertEquals(listOf("user-7", "hash-7"), userAdd.fields("userSID", "userHash"))
        // data arrives as a nested JSON object under event, keyed as given.
        assertEquals("gold", userAdd["event"].asJsonObject["data"].asJsonObject["plan"].asString)
    }

    @Test
    fun unlinkUserSendsUserdel() {
        startRegistered()
        D1PushSdk.unlinkUser("user-8", "hash-8")
        assertEquals(listOf("user-8", "hash-8"), awaitEvent("userdel").fields("userSID", "userHash"))
    }

    @Test
    fun cleanLinksUserSendsUserclean() {
        startRegistered()
        D1PushSdk.cleanLinksUser("user-9", "hash-9")
        assertEquals(listOf("user-9", "hash-9"), awaitEvent("userclean").fields("userSID", "userHash"))
    }
}
