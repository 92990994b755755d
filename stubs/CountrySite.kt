// Stand-in for the country-by-IP services that I18n asks (https://api.country.is/,
// https://ipwho.is/?fields=…, https://ipapi.co/country/): each answers, in its own format, the
// country of the caller's address, looked up in a data file of address ranges
// (stubs/country/ranges.txt, or the file named by the System property "stubs.country.ranges").
package stubs

import java.io.File
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object CountrySite {
    /** The caller's address of the connection this thread serves (MockWebServer: one thread each). */
    private val caller = ThreadLocal<InetAddress?>()

    /** Wraps the server's TLS factory so that each accepted connection records its caller. */
    fun tracking(d: SSLSocketFactory): SSLSocketFactory = object : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = d.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = d.supportedCipherSuites
        override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket {
            caller.set(s.inetAddress)
            return d.createSocket(s, host, port, autoClose)
        }
        override fun createSocket(host: String?, port: Int): Socket = d.createSocket(host, port)
        override fun createSocket(host: String?, port: Int, lh: InetAddress?, lp: Int): Socket = d.createSocket(host, port, lh, lp)
        override fun createSocket(host: InetAddress?, port: Int): Socket = d.createSocket(host, port)
        override fun createSocket(a: InetAddress?, port: Int, la: InetAddress?, lp: Int): Socket = d.createSocket(a, port, la, lp)
    }

    private fun rangesFile() = System.getProperty("stubs.country.ranges")?.let(::File)
        ?: File(System.getProperty("stubs.dir") ?: "stubs", "country/ranges.txt")

    /** The country of [ip] by the first range ("<address>/<bits> <CC>" lines) that holds it. */
    fun countryOf(ip: InetAddress): String? = rangesFile().readLines().asSequence()
        .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        .map { it.split(Regex("\\s+")) }
        .firstOrNull { (range) -> inRange(ip, range) }?.getOrNull(1)?.uppercase()

    private fun inRange(ip: InetAddress, range: String): Boolean {
        val net = InetAddress.getByName(range.substringBefore('/')).address
        val a = ip.address
        if (net.size != a.size) return false
        val bits = range.substringAfter('/', (a.size * 8).toString()).toInt()
        for (i in 0 until bits) {
            val mask = 0x80 shr (i % 8)
            if ((net[i / 8].toInt() and mask) != (a[i / 8].toInt() and mask)) return false
        }
        return true
    }

    fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val ip = caller.get()
        val cc = ip?.let(::countryOf)
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        return when {
            // {"ip":"…","country":"FR"}; an address without a country: HTTP 404.
            host == "api.country.is" && url.encodedPath == "/" ->
                if (cc == null) json(404, JSONObject().put("error", JSONObject().put("code", 404).put("message", "Country not found")))
                else json(200, JSONObject().put("ip", ip.hostAddress).put("country", cc))
            // Always HTTP 200 with "success"; only the fields asked for when `fields` is given.
            host == "ipwho.is" && url.encodedPath == "/" -> {
                val all = if (cc == null) JSONObject().put("ip", ip?.hostAddress).put("success", false).put("message", "Reserved range")
                else JSONObject().put("ip", ip.hostAddress).put("success", true).put("country_code", cc)
                val fields = url.queryParameter("fields")?.split(',')?.map { it.trim() }
                json(200, if (fields == null) all else JSONObject().apply { fields.forEach { f -> all.opt(f)?.let { put(f, it) } } })
            }
            // Plain text: the two letters, or "Undefined".
            host == "ipapi.co" && url.encodedPath == "/country/" ->
                MockResponse().setHeader("Content-Type", "text/plain").setBody(cc ?: "Undefined")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(code: Int, o: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())
}
