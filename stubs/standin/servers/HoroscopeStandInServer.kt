// Stand-in for the love-horoscope web page that ZodiacFetchRunnable reads with jsoup.
package standin.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A local HTTP server on 127.0.0.1 serving, for ?sign=N (1..12), a page whose
 * div.main-horoscope p holds line N of stubs/standin/servers/horoscope.txt (read from the
 * project root, the working directory of runs and tests). Other signs get 404.
 * start() points the app's setting at it.
 */
class HoroscopeStandInServer private constructor(private val server: HttpServer, private val texts: List<String>) {

    val url: String get() = "http://127.0.0.1:${server.address.port}/horoscope-love-daily-today.aspx?sign="

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val sign = exchange.requestURI.rawQuery?.split("&")
            ?.firstOrNull { it.startsWith("sign=") }?.substringAfter("=")?.toIntOrNull()
        val text = if (sign != null && sign in 1..texts.size) texts[sign - 1] else null
        val page = if (text == null) "<html><body><p>Unknown sign</p></body></html>"
        else "<html><head><title>Love horoscope</title></head><body><div class=\"main-horoscope\"><p>${escape(text)}</p></div></body></html>"
        val bytes = page.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (text == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        const val PROPERTY = "merosathi.horoscopeUrl"

        @JvmStatic
        fun start(): HoroscopeStandInServer {
            val texts = File(System.getProperty("user.dir"), "stubs/standin/servers/horoscope.txt")
                .readLines(Charsets.UTF_8).filter { it.isNotBlank() }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val standIn = HoroscopeStandInServer(server, texts)
            server.createContext("/") { standIn.handle(it) }
            server.start()
            System.setProperty(PROPERTY, standIn.url)
            return standIn
        }
    }
}
