/*
 * Device and app facts that the SDK's events report, read from Build, the package manager and the
 * notification settings; APP_VERSION and PUSH_ENABLED read D1PushSdk.applicationContext again on
 * every access.
 */
package cx.d1.pushsdk.helper

import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import cx.d1.pushsdk.infra.D1PushSdk

const val PLATFORM = "android"

val OS_VERSION: String = Build.VERSION.RELEASE

val MODEL: String = Build.MODEL

/**
 * The host app's versionName.
 */
val APP_VERSION: String?
    get() = D1PushSdk.applicationContext.run {
        packageManager.getPackageInfo(packageName, 0).versionName
    }

val PUSH_ENABLED: Boolean
    get() = NotificationManagerCompat.from(D1PushSdk.applicationContext).areNotificationsEnabled()

val gson = Gson()
