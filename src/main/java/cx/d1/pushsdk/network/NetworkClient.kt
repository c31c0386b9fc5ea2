/*
 * Runs every request on one background thread, so requests go out one at a time in call order. A
 * 2xx answer's body goes to the success callback. Any failure goes to the global error listener,
 * and a failed /event post is first saved in the Room database so that it can be sent again later.
 */
package cx.d1.pushsdk.network

import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.model.D1PushSdkModel
import cx.d1.pushsdk.local.entity.Event
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Sends the SDK's requests to the configured D1 Push server, one at a time, off the main thread.
 */
object NetworkClient {

    /**
     * A single thread keeps requests in submission order, and it lets the failure path call Room,
     * which refuses the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Lazy, so the database is first built when an /event post fails.
     */
    private val database by lazy { D1PushSdk.buildDatabase() }

    private var onGlobalError: ((endpoint: String, body: String?, error: Exception) -> Unit)? = null

    /**
     * Called after any request fails: no connection, or an answer that is not 2xx.
     */
    fun setOnGlobalError(listener: (endpoint: String, body: String?, error: Exception) -> Unit) {
        onGlobalError = listener
    }

    /**
     * Sends body as JSON; success runs on the request's thread after a 2xx answer.
     */
    fun post(endpoint: String, body: String, success: (() -> Unit)? = null) =
        request("POST", endpoint, body) { success?.invoke() }

    fun get(endpoint: String, success: (String) -> Unit) = request("GET", endpoint, null, success)

    private fun request(method: String, endpoint: String, body: String?, success: (String) -> Unit) {
        executor.execute {
            val answer = try {
                val connection =
                    URL(D1PushSdk.config.baseUrl + endpoint).openConnection() as HttpURLConnection
                connection.requestMethod = method
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading responseCode sends the request. Anything outside 200..299, such as a
                // 404, becomes an IOException, so it takes the failure path.
                if (connection.responseCode !in 200..299) {
                    throw IOException("$method $endpoint answered ${connection.responseCode}")
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            } catch (error: Exception) {
                // A failed event is kept, and sent again with the others on the next reconnect.
                if (endpoint == "/event" && body != null) {
                    // The body is parsed back into a model so that it fits an Event row. Only an
                    // /event post with a body is kept, so a failed GET /categories is not stored.
                    database.eventDao().insert(Event(event = gson.fromJson(body, D1PushSdkModel::class.java)))
                }
                // Runs on the executor thread after the event is stored, which is the order the
                // offline test relies on.
                onGlobalError?.invoke(endpoint, body, error)
                // Leaves the task without calling success.
                return@execute
            }
            success(answer)
        }
    }
}
