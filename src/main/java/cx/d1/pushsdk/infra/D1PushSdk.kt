package cx.d1.pushsdk.infra

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.room.Room
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import cx.d1.pushsdk.data.repository.D1PushSdkRepository
import cx.d1.pushsdk.domain.GetCategoriesUseCase
import cx.d1.pushsdk.exceptions.D1PushSdkInvalidDeviceIdException
import cx.d1.pushsdk.helper.APP_VERSION
import cx.d1.pushsdk.helper.MODEL
import cx.d1.pushsdk.helper.OS_VERSION
import cx.d1.pushsdk.helper.PLATFORM
import cx.d1.pushsdk.helper.PUSH_ENABLED
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.model.D1PushSdkEvent
import cx.d1.pushsdk.infra.model.D1PushSdkModel
import cx.d1.pushsdk.local.database.D1PushSdkDatabase
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.network.NetworkClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Entrypoint object for the D1 Push SDK.
 *
 * This is a singleton File which exposes a set of functions to be called in order to interact with
 * the SDK.
 *
 */
object D1PushSdk {

    internal lateinit var deviceID: String

    internal lateinit var applicationContext: Context

    /**
     * Built on first use from applicationContext, so setup must have run before any DAO access.
     */
    private val database: D1PushSdkDatabase by lazy { buildDatabase() }

    /**
     * Null until the first network callback arrives, then true or false.
     */
    internal var hasInternet: Boolean? = null

    internal lateinit var config: D1PushSdkConfig

    private var internalToken: String? = null

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val getCategoriesUseCase = GetCategoriesUseCase(D1PushSdkRepository())

    /**
     * Entrypoint method to setup the D1 Push SDK.
     */
    fun setup(applicationContext: Context, config: D1PushSdkConfig) {
        // Both fields must be set before start, because the preferences, database and event
        // builders read them.
        D1PushSdk.config = config
        D1PushSdk.applicationContext = applicationContext
        start()
        getCategories()
        setOfflineCapture()
    }

    private fun setOfflineCapture() {
        // Any global request error registers the network monitor anew, in place of the previous
        // one, so the next reconnect runs sendStoredEvents.
        NetworkClient.setOnGlobalError { _, _, _ ->
            registerMonitorNetwork()
        }
    }

    /**
     * Only messages with a non-blank "_d1_mid" extra count as D1 messages.
     */
    internal fun isD1Message(message: RemoteMessage) =
        !message.toIntent().extras?.getString("_d1_mid").isNullOrBlank()

    private fun getDeviceId() = deviceID

    private fun getPreferences() =
        applicationContext.getSharedPreferences("_d1_sdk_preferences", Context.MODE_PRIVATE)

    /**
     * Fetches the categories when none are stored yet.
     */
    private fun getCategories() {
        // Room rejects queries on the main thread by default, so every DAO access here runs on a
        // background executor.
        Executors.newSingleThreadExecutor().execute {
            val currentCategories = getD1PushSdkDatabase().categoryDao().getCategory()
            if (currentCategories.isNullOrEmpty()) {
                // With nothing stored, the first fetch asks for version 1.
                getCategoriesAndSave(1L)
            }
        }
    }

    internal fun getCategoriesFromDatabase(): Category? =
        getD1PushSdkDatabase().categoryDao().getCategory().firstOrNull()

    /**
     * Refreshes the stored categories when a notification carries a newer version.
     */
    internal fun getCategoriesWhenReceiveNotification(versionFromNotification: Long? = null) {
        Executors.newSingleThreadExecutor().execute {
            // No category row yet, for example while the initial fetch from getCategories is still
            // running, counts as stored version 0.
            val versionFromDB = getCategoriesFromDatabase()?.version ?: 0L
            // A null version counts as 0, so it never triggers a refresh. For example,
            // notification 3 and stored 2 clears the table and fetches with 2, the stored version
            // rather than the notification's.
            if ((versionFromNotification ?: 0L) > versionFromDB) {
                getD1PushSdkDatabase().categoryDao().remove()
                getCategoriesAndSave(versionFromDB)
            }
        }
    }

    private fun getCategoriesAndSave(version: Long) {
        getCategoriesUseCase.invoke(version) { category ->
            getD1PushSdkDatabase().categoryDao().insert(category)
        }
    }

    /**
     * Start the D1 Push SDK.
     *
     * Points of start:
     * - Networks changes (monitor network).
     * - Get categories when started.
     * - Send stored events when started.
     * - Register user device/app installation in the server.
     * - Fetch the push token when a device id is stored.
     */
    private fun start() {
        registerMonitorNetwork()
        getCategories()
        sendStoredEvents()
        // autoRegister runs before the token check. A device id it creates is stored by then, so
        // fetchToken below also runs on a first launch.
        autoRegister()
        hasDeviceId(yes = { fetchToken() })
    }

    private fun sendStoredEvents() {
        Executors.newSingleThreadExecutor().execute {
            // All stored events go out in one /events request and are removed once it succeeds.
            // An empty table sends nothing.
            getD1PushSdkDatabase().eventDao().getEvents().run {
                if (isNotEmpty()) {
                    sendVariousEvents(map { it.event }) {
                        getD1PushSdkDatabase().eventDao().delete(this)
                    }
                }
            }
        }
    }

    /**
     * This is a Getter to be called by the SDK clients.
     */
    fun getToken() = internalToken

    /**
     * The token is requested only when a device id is stored. It is kept in internalToken, which
     * getToken and disableNotification read.
     */
    fun fetchToken() {
        hasDeviceId(yes = {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                task.takeIf { it.isSuccessful }?.result?.let { token ->
                    internalToken = token
                    registerPushToken(token)
                    if (config.logEnabled) Log.v("Token", token)
                }
            }
        }, no = {})
    }

    /**
     * Auto register the device on the server.
     * This method will:
     * - Update the device on D1 PUSH server
     * - Register a new device when no device id is stored
     */
    private fun autoRegister() {
        if (config.autoRegister) {
            // updateDevice is a no-op when no id is stored, so on a first launch only the new UUID
            // registration is sent.
            updateDevice()
            hasDeviceId(no = {
                registerDevice(UUID.randomUUID().toString())
            })
        }
    }

    /**
     * Sends the register event of the current device id to D1 Push server.
     */
    private fun registerDeviceRequest() {
        if (getDeviceId().isNotBlank()) {
            NetworkClient.post(
                endpoint = "/event",
                body = gson.toJson(getRegisterDeviceEvent())
            )
        } else {
            // Event builders use the stored id, so a blank one is rejected before sending.
            throw D1PushSdkInvalidDeviceIdException()
        }
    }

    /**
     * Saves the provided device id in the preferences when none is stored yet.
     */
    private fun saveDeviceId(deviceID: String) {
        hasDeviceId(no = {
            this.deviceID = deviceID.trim()
            getPreferences().edit().putString("_d1_device_id", getDeviceId()).apply()
        })
    }

    /**
     * Checks if there is a device id stored in the preferences. If there is, loads it and calls
     * the yes callback, otherwise calls the no callback.
     */
    private fun hasDeviceId(yes: (() -> Unit)? = null, no: (() -> Unit)? = null) {
        // Every public call funnels through here. It is also what loads deviceID from preferences,
        // so getDeviceId and the event builders only work after a yes branch or saveDeviceId has
        // set it. A blank stored value counts as no id.
        val current: String? = getPreferences().getString("_d1_device_id", null)
        if (!current.isNullOrBlank()) {
            if (config.logEnabled) Log.d("D1PushSDK", current)
            deviceID = current
            yes?.invoke()
        } else {
            no?.invoke()
        }
    }

    /**
     * Registers the stored device id on D1 Push servers.
     */
    fun registerDevice() {
        hasDeviceId(yes = {
            registerDevice(deviceID)
        }, no = {})
    }

    /**
     * Set a device id as the device identification on D1 Push servers.
     */
    fun registerDevice(deviceID: String) {
        // If an id is already stored, saveDeviceId keeps it and ignores this argument, so the
        // request below registers the stored id. A blank or whitespace-only argument is trimmed to
        // blank and makes registerDeviceRequest throw.
        saveDeviceId(deviceID)
        registerDeviceRequest()
    }

    /**
     * Updates the app config information on D1 Push server. It shall be called every time the client
     * changes a config information.
     * It sends information of: notification enabled, os, version, app, version.
     */
    fun updateDevice() = hasDeviceId(yes = {
        NetworkClient.post(
            endpoint = "/event",
            body = gson.toJson(getUpdateDeviceEvent())
        )
    }, no = {})

    /**
     * Fetches the push token and registers it in D1 Push servers.
     */
    fun registerPushToken() {
        fetchToken()
    }

    /**
     * Registers a new push token in D1 Push servers.
     */
    fun registerPushToken(token: String, userId: String? = null, userHash: String? = null) {
        // Like the other public calls, this silently does nothing when no device id is stored.
        hasDeviceId(yes = {
            NetworkClient.post(
                endpoint = "/event",
                body = gson.toJson(
                    getRegisterPushTokenEvent(
                        token = token,
                        pushEnabled = NotificationManagerCompat.from(applicationContext)
                            .areNotificationsEnabled(),
                        userId = userId,
                        userHash = userHash
                    )
                ), success = {
                    if (config.logEnabled) Log.d("D1PushSDK", "Registered.")
                }
            )
        }, no = {})
    }

    /**
     * Disables the notifications of this device on D1 Push servers.
     */
    fun disableNotification(userId: String? = null, userHash: String? = null) {
        hasDeviceId(yes = {
            NetworkClient.post(
                endpoint = "/event",
                body = gson.toJson(
                    getRegisterPushTokenEvent(
                        token = internalToken,
                        pushEnabled = false,
                        userId = userId,
                        userHash = userHash
                    )
                ), success = {
                    if (config.logEnabled) Log.d("D1PushSDK", "Notifications disabled.")
                }
            )
        }, no = {})
    }

    /**
     * Links a user to the push.
     */
    fun linkUser(identifier: String, userHash: String? = null, data: Map<String, String>? = null) {
        hasDeviceId(yes = {
            NetworkClient.post(
                endpoint = "/event",
                body = gson.toJson(
                    getLinkUserEvent(
                        userId = identifier,
                        userHash = userHash,
                        data = data
                    )
                ), success = {
                    if (config.logEnabled) Log.d("D1PushSDK", "User linked.")
                }
            )
        }, no = {})
    }

    /**
     * Unlinks a linked user.
     */
    fun unlinkUser(userId: String, userHash: String? = null) {
        hasDeviceId(yes = {
            NetworkClient.post(
                endpoint = "/event",
                body = gson.toJson(
                    getUnlinkUserEvent(
                        userId = userId,
                        userHash = userHash
                    )
                ), success = {
                    if (config.logEnabled) Log.d("D1PushSDK", "User unlinked.")
                }
            )
        }, no = {})
    }

    /**
     * Clean all previous links of a user.
     */
    fun cleanLinksUser(userId: String, userHash: String? = null) {
        hasDeviceId(yes = {
            NetworkClient.post(
                endpoint = "/event",
                body = gson.toJson(
                    getCleanLinksUserEvent(
                        userId = userId,
                        userHash = userHash
                    )
                ), success = {
                    if (config.logEnabled) Log.d("D1PushSDK", "Cleanup of user links.")
                }
            )
        }, no = {})
    }

    internal fun sendNotifyEvent(
        event: D1PushSdkEventTypeEnum,
        message: RemoteMessage,
        actionId: String?
    ) {
        hasDeviceId(yes = {
            NetworkClient.post(
                endpoint = "/event",
                body = gson.toJson(
                    getNotifyEvent(
                        event,
                        message,
                        actionId
                    )
                )
            )
        }, no = {})
    }

    private fun buildEventId(): String {
        val uuid = UUID.randomUUID().toString()
        val date =
            SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        // Eight date digits followed by a 36-character UUID, 44 characters in all.
        return date + uuid
    }

    private fun sendVariousEvents(events: List<D1PushSdkModel>, sent: () -> Unit) {
        NetworkClient.post(
            endpoint = "/events",
            body = gson.toJson(
                events
            ), success = {
                sent()
                if (config.logEnabled) Log.d("D1PushSDK", "Sent offline requests.")
            }
        )
    }

    internal fun getRegisterDeviceEvent() = D1PushSdkModel(
        eid = buildEventId(),
        did = getDeviceId(),
        gid = config.appId,
        projKey = applicationContext.packageName,
        plat = PLATFORM,
        type = "register",
        event = D1PushSdkEvent(
            enabled = PUSH_ENABLED,
            enabledDate = Calendar.getInstance().timeInMillis,
            os = OS_VERSION,
            appv = APP_VERSION,
            devi = MODEL
        )
    )

    internal fun getUpdateDeviceEvent() = D1PushSdkModel(
        eid = buildEventId(),
        did = getDeviceId(),
        gid = config.appId,
        projKey = applicationContext.packageName,
        plat = PLATFORM,
        type = "update",
        event = D1PushSdkEvent(
            enabled = PUSH_ENABLED,
            enabledDate = Calendar.getInstance().timeInMillis,
            os = OS_VERSION,
            appv = APP_VERSION,
            devi = MODEL
        )
    )

    internal fun getRegisterPushTokenEvent(
        token: String? = null,
        pushEnabled: Boolean,
        userId: String? = null,
        userHash: String? = null
    ) = D1PushSdkModel(
        eid = buildEventId(),
        did = getDeviceId(),
        gid = config.appId,
        projKey = applicationContext.packageName,
        plat = PLATFORM,
        type = "pushtoken",
        event = D1PushSdkEvent(
            enabled = pushEnabled,
            enabledDate = Calendar.getInstance().timeInMillis,
            pnst = token,
            pnpr = "",
            userSID = userId,
            userHash = userHash
        )
    )

    internal fun getLinkUserEvent(
        userId: String,
        userHash: String? = null,
        data: Map<String, String>? = null
    ) = D1PushSdkModel(
        eid = buildEventId(),
        did = getDeviceId(),
        gid = config.appId,
        projKey = applicationContext.packageName,
        plat = PLATFORM,
        type = "useradd",
        event = D1PushSdkEvent(
            enabled = false,
            userSID = userId,
            userHash = userHash,
            pnret = true,
            suc = false,
            data = data
        )
    )

    internal fun getNotifyEvent(
        eventType: D1PushSdkEventTypeEnum,
        message: RemoteMessage,
        actionId: String?
    ) = D1PushSdkModel(
        eid = buildEventId(),
        did = getDeviceId(),
        gid = config.appId,
        projKey = applicationContext.packageName,
        plat = PLATFORM,
        type = "notify",
        event = D1PushSdkEvent(
            mid = getD1MessageId(message),
            did = getDeviceId(),
            tp = eventType.description,
            aid = actionId,
            evtdate = Calendar.getInstance().timeInMillis,
            dtevtdate = Calendar.getInstance().timeInMillis
        )
    )

    internal fun getUnlinkUserEvent(
        userId: String,
        userHash: String? = null
    ) = D1PushSdkModel(
        eid = buildEventId(),
        did = getDeviceId(),
        gid = config.appId,
        projKey = applicationContext.packageName,
        plat = PLATFORM,
        type = "userdel",
        event = D1PushSdkEvent(
            userSID = userId,
            userHash = userHash,
            pnret = false,
            suc = false
        )
    )

    internal fun getCleanLinksUserEvent(
        userId: String,
        userHash: String? = null
    ) = D1PushSdkModel(
        eid = buildEventId(),
        did = getDeviceId(),
        gid = config.appId,
        projKey = applicationContext.packageName,
        plat = PLATFORM,
        type = "userclean",
        event = D1PushSdkEvent(
            userSID = userId,
            userHash = userHash,
            pnret = false,
            suc = false
        )
    )

    /**
     * Several transport types match a network with any of them, so Wi-Fi or cellular with internet
     * capability qualifies.
     */
    private fun buildNetworkRequest() = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .build()

    private fun buildNetworkCallback() = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The null state is the first report after registration, which only records
            // connectivity. A false to true transition is a reconnect after onLost, and only then
            // are stored events resent.
            if (hasInternet == null) {
                hasInternet = true
            } else if (hasInternet == false) {
                sendStoredEvents()
            }
            hasInternet = true
        }

        override fun onLost(network: Network) {
            hasInternet = false
        }
    }

    private fun getConnectivityManager() =
        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Synchronized
    private fun registerMonitorNetwork() {
        // Only the newest monitor stays registered.
        networkCallback?.let { getConnectivityManager().unregisterNetworkCallback(it) }
        getConnectivityManager().requestNetwork(
            buildNetworkRequest(), buildNetworkCallback().also { networkCallback = it }
        )
    }

    /**
     * Returns an empty string when the message has no "_d1_mid" extra.
     */
    internal fun getD1MessageId(message: RemoteMessage) =
        message.toIntent().extras?.getString("_d1_mid") ?: ""

    private fun getD1PushSdkDatabase() = database

    internal fun buildDatabase(): D1PushSdkDatabase = Room.databaseBuilder(
        applicationContext,
        D1PushSdkDatabase::class.java,
        "d1-push-sdk-db"
    ).build()
}
