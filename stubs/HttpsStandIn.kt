// Stand-in for the outside HTTPS sites whose names are fixed in the code (license.example, the
// downloads site and the country-by-IP services): one server on 127.0.0.1:443 that
// answers by the request's Host. stubs/hosts maps those names to 127.0.0.1; its certificate
// (okhttp-tls HeldCertificate) is made at start and written to a trust store that the JVM trusts.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object HttpsStandIn {
    /** Host name -> the site that answers for it. */
    val sites = mutableMapOf<String, (RecordedRequest) -> MockResponse>(
        "license.example" to LicenseSite::answer,
        "downloads.example" to DownloadsSite::answer,
        "api.country.is" to CountrySite::answer,
        "ipwho.is" to CountrySite::answer,
        "ipapi.co" to CountrySite::answer,
    )
    private var server: MockWebServer? = null

    /** Starts the server once per JVM and makes the JVM trust it; later calls do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        val cert = HeldCertificate.Builder().commonName("stubs").rsa2048().apply {
            sites.keys.forEach { addSubjectAlternativeName(it) }
            addSubjectAlternativeName("localhost")
        }.build()
        val store = KeyStore.getInstance("JKS").apply {
            load(null, null)
            setCertificateEntry("stubs", cert.certificate)
        }
        val file = File.createTempFile("stubs-trust", ".jks").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stubs".toCharArray()) }
        // The app's OkHttp clients read the JVM's default trust store when they are built.
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stubs")
        System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        val tls = HandshakeCertificates.Builder().heldCertificate(cert).build()
        server = MockWebServer().apply {
            // The country site answers by the caller's address, which its factory records.
            useHttps(CountrySite.tracking(tls.sslSocketFactory()), false)
            // HTTP/1.1 keeps the Host header that the sites are told apart by.
            protocols = listOf(okhttp3.Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val host = request.getHeader("Host").orEmpty().substringBefore(':')
                    // A test may set the answer of a site: "<code> <body>" in stubs.answer.<host>. The
                    // licence site is left out: it always refuses (LicenseSite.answer).
                    System.getProperty("stubs.answer.$host")?.takeIf { host != "license.example" }?.let {
                        return MockResponse().setResponseCode(it.substringBefore(' ').toInt()).setBody(it.substringAfter(' '))
                    }
                    return sites[host]?.invoke(request) ?: MockResponse().setResponseCode(404)
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        // One handshake now, before Robolectric installs its security providers in the JVM, so
        // the JDK's TLS classes are set up with the JDK's own.
        val trusting = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        val client = okhttp3.OkHttpClient.Builder()
            .sslSocketFactory(trusting.sslSocketFactory(), trusting.trustManager).build()
        client.newCall(okhttp3.Request.Builder().url(server!!.url("/")).build()).execute().close()
    }
}
