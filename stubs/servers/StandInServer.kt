// Not a stand-in itself: the small HTTP/HTTPS plumbing the stand-ins share (one listening socket on
// one loopback address and port, built on the JDK's com.sun.net.httpserver).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** One request as a stand-in sees it. */
class Call(private val exchange: HttpExchange, val port: Int) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val text: String = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }

    /** The JSON object body; an empty or non-object body reads as {}. */
    val body: JSONObject by lazy {
        try { JSONObject(text) } catch (e: Exception) { JSONObject() }
    }

    /** The JSON array body (the router's wireless_main.cgi), or null. */
    val bodyArray: JSONArray? by lazy {
        try { JSONArray(text) } catch (e: Exception) { null }
    }

    /** A value of the Cookie header ("k=v;k2=v2", as the app builds it). */
    fun cookie(name: String): String? =
        exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')

    fun str(key: String): String = body.optString(key, "")
}

/** An answer: HTTP status and body text. */
class Reply(val status: Int, val text: String) {
    companion object {
        fun json(any: Any): Reply = Reply(200, any.toString())
        val notFound = Reply(404, "")
    }
}

/**
 * Listens on [address]:[port] (HTTPS when [tls] is given) and answers every request with [handle];
 * a null answer is a 404. Requests run on a pool, so the app's concurrent tasks are served
 * together; each stand-in guards its own state.
 */
class StandInServer(
    val name: String,
    val address: String,
    val port: Int,
    tls: SSLContext? = null,
    private val handle: (Call) -> Reply?,
) {
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "stand-in $name:$port").apply { isDaemon = true }
    }
    private val server: HttpServer =
        (if (tls != null) HttpsServer.create().apply { httpsConfigurator = HttpsConfigurator(tls) }
         else HttpServer.create())

    init {
        server.bind(InetSocketAddress(InetAddress.getByName(address), port), 50)
        server.executor = pool
        server.createContext("/") { exchange ->
            try {
                val call = Call(exchange, port)
                val reply = try {
                    handle(call) ?: Reply.notFound
                } catch (e: Exception) {
                    System.err.println("[stand-in $name] ${call.method} ${call.path}: $e")
                    Reply(500, "")
                }
                if (StandIns.verbose) {
                    println("[stand-in $name:$port] ${call.method} ${call.path} ${call.text} -> ${reply.status} ${reply.text}")
                }
                val bytes = reply.text.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                // Fixed length, one write.
                exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            } finally {
                exchange.close()
            }
        }
    }

    private var stopped = false

    fun start() = server.start()

    @Synchronized
    fun stop() {
        if (stopped) return
        stopped = true
        server.stop(0)
        pool.shutdownNow()
    }
}
