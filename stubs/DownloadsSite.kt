// Stand-in for the downloads site (https://downloads.example/downloads/): the published list
// (list.json, a JSON array of {"name", "url"}) and the files it names, served from stubs/downloads/.
// Files are sent with their length and a little slowly, so a download shows its progress.
package stubs

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object DownloadsSite {
    private val dir = File(System.getProperty("stubs.dir") ?: "stubs", "downloads")

    fun answer(request: RecordedRequest): MockResponse {
        val seg = request.requestUrl?.pathSegments.orEmpty()
        val file = seg.getOrNull(1)?.takeIf { seg.size == 2 && seg[0] == "downloads" && !it.startsWith(".") }
            ?.let { File(dir, it) }?.takeIf { it.isFile }
            ?: return MockResponse().setResponseCode(404).setBody("Not found")
        val type = if (file.name.endsWith(".json")) "application/json" else "application/vnd.android.package-archive"
        return MockResponse().setHeader("Content-Type", type)
            .setBody(Buffer().write(file.readBytes()))
            .apply { if (type != "application/json") throttleBody(16 * 1024, 40, TimeUnit.MILLISECONDS) }
    }
}
