// Stand-in for the licence site (https://license.example/api/device.php?mac=…). A licence server is
// not rebuilt: this one always refuses. Every MAC gets a well-formed status that is not active: a
// device key derived from the MAC, a trial that has expired, and no playlists. Nothing makes it
// answer an active status: the System property stubs.licence.refusal only picks another refusal.
package stubs

import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object LicenseSite {
    fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val mac = url?.queryParameter("mac")
        if (url?.encodedPath != "/api/device.php" || mac.isNullOrBlank()) {
            return MockResponse().setResponseCode(404)
        }
        // A test may ask for a plainer refusal; none of them passes the check.
        when (System.getProperty("stubs.licence.refusal")) {
            "down" -> return MockResponse().setResponseCode(500).setBody("down")
            "html" -> return MockResponse().setBody("<html>maintenance</html>")
            "notok" -> return MockResponse().setHeader("Content-Type", "application/json").setBody("""{"ok":false}""")
        }
        val body = JSONObject()
            .put("ok", true)
            .put("mac", mac)
            .put("device_key", deviceKey(mac))
            .put("license_type", "trial")
            .put("expires_at", "2020-01-01 00:00:00")
            .put("active", false)
            .put("playlists", JSONArray())
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    /** Six digits derived from the MAC, the same for the same device. */
    fun deviceKey(mac: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(mac.lowercase().toByteArray())
        val n = ((d[0].toInt() and 0xFF) shl 16) or ((d[1].toInt() and 0xFF) shl 8) or (d[2].toInt() and 0xFF)
        return "%06d".format(n % 1_000_000)
    }
}
