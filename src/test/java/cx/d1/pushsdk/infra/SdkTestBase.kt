/*
 * Shared test plumbing. Each test instance starts D1PushServer with categories version 2 and stops
 * it afterwards. Tests poll with await, which also runs queued main-looper work, and read the
 * server's recorded /event bodies as JSON objects filtered by type.
 */
package cx.d1.pushsdk.infra

import android.app.Application
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import d1.server.D1PushServer
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Starts the D1 Push server stand-in for each test and waits for what the SDK sends it.
 */
abstract class SdkTestBase {

    val app: Application = RuntimeEnvironment.getApplication()

    /**
     * A new server for each test instance; its first start lets the system pick a free port.
     */
    val server = D1PushServer(categoriesVersion = 2).start()

    @After
    fun stopServer() {
        server.stop()
    }

    fun setup(autoRegister: Boolean = true) =
        D1PushSdk.setup(app, D1PushSdkConfig("app-1", server.baseUrl, autoRegister))

    /** Runs what was posted to the main thread until value gives non-null, for 10 s at most. */
    fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling the main looper runs posted callbacks, which under Robolectric do not run on
            // their own while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out; the server received ${server.requests}" }
            Thread.sleep(20)
        }
    }

    /** The /event requests of this type that the server received, in order. */
    fun events(type: String): List<JsonObject> = server.requests
        .filter { it.path == "/event" }
        .map { JsonParser.parseString(it.body).asJsonObject }
        .filter { it["type"].asString == type }

    /**
     * count counts from 1: a count of 2 waits until a second event of that type has arrived.
     */
    fun awaitEvent(type: String, count: Int = 1) = await { events(type).getOrNull(count - 1) }

    private val background = Executors.newSingleThreadExecutor()

    /** Room refuses the main thread. */
    fun <T> inBackground(block: () -> T): T = background.submit(Callable(block)).get()

    fun storedCategoriesVersion() = inBackground { D1PushSdk.getCategoriesFromDatabase()?.version }
}

/**
 * Reads from the nested event object; a field left out of the JSON gives null.
 */
fun JsonObject.field(name: String): String? = get("event").asJsonObject[name]?.asString

fun JsonObject.fields(vararg names: String) = names.map { field(it) }
