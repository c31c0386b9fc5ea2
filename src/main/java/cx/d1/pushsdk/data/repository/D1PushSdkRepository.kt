/*
 * Fetches the app's categories at a version through NetworkClient; the callback gets the
 * gson-parsed Category on the request thread, and only after a 2xx answer.
 */
package cx.d1.pushsdk.data.repository

import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.network.NetworkClient

class D1PushSdkRepository {

    /**
     * Fetches the categories of this app from the D1 Push server.
     */
    fun getCategories(version: Long, success: (Category) -> Unit) =
        NetworkClient.get("/categories?gid=${D1PushSdk.config.appId}&version=$version") { body ->
            success(gson.fromJson(body, Category::class.java))
        }
}
