package cx.d1.pushsdk.infra

/**
 * Settings of the D1 Push SDK. baseUrl is the D1 Push server that every request goes to.
 */
data class D1PushSdkConfig(
    val appId: String,
    val baseUrl: String,
    val autoRegister: Boolean = true,
    val logEnabled: Boolean = false
)
