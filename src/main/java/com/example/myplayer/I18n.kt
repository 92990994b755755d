package com.example.myplayer

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.Request

/**
 * Mặc định: NGÔN NGỮ THEO QUỐC GIA CỦA MẠNG (dò IP), rồi mới tới ngôn ngữ máy, rồi tiếng Anh.
 * Người dùng CHỌN tay ngôn ngữ thì thắng tất cả — app luôn nhớ lựa chọn đó.
 */
object I18n {
    private const val AUTO = "auto"

    // Compose tự vẽ lại mỗi câu chữ theo ngôn ngữ khi đổi.
    private val langState = mutableStateOf(Lang.EN)

    var lang: Lang
        get() = langState.value
        private set(value) { langState.value = value }

    /** Nạp lựa chọn đã lưu; chưa chọn tay thì theo ngôn ngữ mạng đã lưu, rồi theo máy. */
    fun load(ctx: Context) {
        val prefs = AppPrefs(ctx)
        lang = Lang.fromCode(prefs.language)
            ?: Lang.fromCode(prefs.ipLanguage)
            ?: Lang.fromCode(Locale.getDefault().language)
            ?: Lang.EN
    }

    /** Mã ngôn ngữ = chọn tay; "auto" = theo quốc gia mạng. */
    fun choose(ctx: Context, code: String) {
        AppPrefs(ctx).language = code
        if (code == AUTO) {
            lang = Lang.fromCode(AppPrefs(ctx).ipLanguage)
                ?: Lang.fromCode(Locale.getDefault().language)
                ?: Lang.EN
        } else {
            // An unrecognized code is still saved, but the current language stays unchanged.
            Lang.fromCode(code)?.let { lang = it }
        }
    }

    /**
     * True for "auto" and for any blank or unrecognized saved code.
     */
    fun isAuto(ctx: Context): Boolean = Lang.fromCode(AppPrefs(ctx).language) == null

    /**
     * Dò quốc gia qua IP → đặt ngôn ngữ theo quốc gia mạng (chỉ khi KHÔNG chọn tay).
     * Kết quả cache 12 giờ để khỏi hỏi mạng mỗi lần mở. Lỗi mạng → giữ ngôn ngữ đang dùng.
     */
    suspend fun detectByIp(ctx: Context) {
        val prefs = AppPrefs(ctx)
        if (Lang.fromCode(prefs.language) != null) return // đã chọn tay — giữ nguyên
        // The cache window is 12 h = 43,200,000 ms. A blank saved code forces a lookup even inside
        // that window.
        val fresh = System.currentTimeMillis() - prefs.ipLanguageAt < 12 * 60 * 60 * 1000L
        val code = if (fresh && prefs.ipLanguage.isNotBlank()) {
            prefs.ipLanguage
        } else {
            // Cancellation is rethrown so the coroutine stops. Any other error counts as no
            // country.
            val country = try { countryByIp() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
            if (country == null) return // lỗi mạng → giữ ngôn ngữ đang dùng
            val iso = Lang.forCountry(country).code
            prefs.ipLanguage = iso
            iso
        }
        // Người dùng có thể vừa chọn tay trong lúc đang dò → re-check trước khi ghi đè một lần nữa.
        if (Lang.fromCode(prefs.language) == null) Lang.fromCode(code)?.let { lang = it }
    }

    /** Trả mã quốc gia 2 chữ (vd "VN", "JP") theo IP, hoặc null. Chạy nền, thử nhiều dịch vụ. */
    private suspend fun countryByIp(): String? = withContext(Dispatchers.IO) {
        // Each service gets 5 s for the whole call, so three failures take at most about 15 s.
        val client = Api.http.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()
        val candidates = listOf(
            "https://api.country.is/",
            "https://ipwho.is/?fields=success,country_code",
            "https://ipapi.co/country/",
        )
        for (url in candidates) {
            val body = try {
                client.newCall(
                    Request.Builder().url(url)
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
                        .build()
                ).execute().use { r -> if (r.isSuccessful) r.body?.string()?.take(2000)?.trim() else null }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { null } ?: continue
            // Có thể là JSON hoặc chữ thường — nhận cả hai.
            val code = if (body.startsWith("{")) {
                // Bad JSON yields an empty code, which fails the two-letter check below.
                runCatching {
                    val o = JSONObject(body)
                    o.optString("country").ifBlank { o.optString("country_code") }
                }.getOrDefault("")
            } else body
            // Only two letters pass, and they are uppercased; e.g. "vn" returns "VN".
            if (code.length == 2 && code.all { it.isLetter() }) return@withContext code.uppercase()
        }
        null
    }

}
