// Stand-in for the D1 Push server: an HTTP server on 127.0.0.1 that records and prints each
// request, answers 200 to /event and /events, and GET /categories with the version it holds.
package d1.server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class D1PushServer(@Volatile var categoriesVersion: Long = 1) {

    data class Request(val method: String, val path: String, val body: String)

    val requests = CopyOnWriteArrayList<Request>()

    private var server: HttpServer? = null

    var port = 0
        private set

    val baseUrl get() = "http://127.0.0.1:$port"

    /** Starts on the port it had before, if any, so that a stopped server can come back. */
    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                val request = Request(
                    exchange.requestMethod,
                    exchange.requestURI.toString(),
                    exchange.requestBody.bufferedReader().readText()
                )
                requests.add(request)
                println("${request.method} ${request.path} ${request.body}")
                val answer = when (request.path.substringBefore('?')) {
                    "/event", "/events" -> "{}"
                    "/categories" -> "{\"version\": $categoriesVersion}"
                    else -> null
                }
                val bytes = (answer ?: "not found").toByteArray()
                exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        port = server!!.address.port
    }

    fun stop() = server?.stop(0)
}
