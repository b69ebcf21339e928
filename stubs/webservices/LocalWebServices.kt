// Stand-in for the web services the app calls (NWS, Open-Meteo, ECCC, NOAA SWPC, NOAA WMS, CARTO
// tiles, the MADIS backend), which can't be reached here: a local server that answers from files.
package webservices

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Stand-in for the web services the app calls (NWS, Open-Meteo, ECCC, NOAA SWPC, NOAA WMS, CARTO
 * tiles, the MADIS backend), none of which can be reached here. A small local HTTP server answers
 * each request from a file laid out under a folder as `<host>/<path>`, or `<host>/<path>?<query>`
 * where the answer depends on the query; anything else is a 404. [serve] also routes the process's
 * https requests to that server, so the app keeps its URLs. Only tests and the start command call it.
 */
object LocalWebServices {
    @Volatile
    private var root: File? = null
    private var server: HttpServer? = null

    /** Every request answered so far, as `<host>/<path>[?<query>]`. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    @Synchronized
    fun serve(folder: File) {
        root = folder
        requests.clear()
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { answer(it) }
                executor = Executors.newCachedThreadPool()
                start()
            }
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Routed else null }
        }
    }

    private fun answer(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath.removePrefix("/")
            val query = exchange.requestURI.rawQuery
            val asked = if (query == null) path else "$path?$query"
            requests += asked
            val file = listOf(File(root, asked), File(root, path)).firstOrNull { it.isFile }
            if (file == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val body = file.readBytes()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
        } finally {
            exchange.close()
        }
    }

    /** Sends `https://host/path?query` to `http://127.0.0.1:<port>/host/path?query`. */
    private object Routed : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection =
            URL("http", "127.0.0.1", server!!.address.port, "/${url.host}${url.file}").openConnection()
    }
}
