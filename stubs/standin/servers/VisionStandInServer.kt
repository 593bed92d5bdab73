// Stand-in for Google Cloud Vision's images:annotate endpoint (SafeSearch), which Helper.scanImage posts to.
package standin.servers

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO

/**
 * A local HTTP server on 127.0.0.1 answering the annotate request the app posts: the image in
 * requests.image.content is base64-decoded and read as a picture. A readable picture asked for
 * SAFE_SEARCH_DETECTION gets a safeSearchAnnotation rating every category VERY_UNLIKELY; an
 * unreadable one gets an empty responses list. start() points the app's setting at it.
 */
class VisionStandInServer private constructor(private val server: HttpServer) {

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/images:annotate?key=stand-in"

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val answer = try {
            annotate(JsonParser.parseString(body).asJsonObject)
        } catch (e: RuntimeException) {
            """{"responses":[]}"""
        }
        val bytes = answer.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun annotate(json: JsonObject): String {
        // The app sends "requests" as one object; the real API's array form is read too.
        val requests = json.get("requests")
        val request = if (requests.isJsonArray) requests.asJsonArray[0].asJsonObject else requests.asJsonObject
        val content = request.getAsJsonObject("image").get("content").asString
        ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(content)))
            ?: return """{"responses":[]}"""
        val wantsSafeSearch = request.getAsJsonArray("features")?.any { it.asJsonObject.get("type")?.asString == "SAFE_SEARCH_DETECTION" } == true
        if (!wantsSafeSearch) return """{"responses":[{}]}"""
        val rating = "VERY_UNLIKELY"
        return """{"responses":[{"safeSearchAnnotation":{"adult":"$rating","spoof":"$rating","medical":"$rating","violence":"$rating","racy":"$rating"}}]}"""
    }

    companion object {
        const val PROPERTY = "merosathi.visionUrl"

        @JvmStatic
        fun start(): VisionStandInServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val standIn = VisionStandInServer(server)
            server.createContext("/") { standIn.handle(it) }
            server.start()
            System.setProperty(PROPERTY, standIn.url)
            return standIn
        }
    }
}
