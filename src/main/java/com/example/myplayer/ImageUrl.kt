package com.example.myplayer

/**
 * Dọn URL ảnh.
 * Chỉ nhận http(s); thêm https: cho URL bắt đầu bằng //; mã hoá khoảng trắng, bỏ dấu ngoặc thừa.
 */
fun cleanImageUrl(raw: String?): String? {
    var s = raw?.trim()?.trim('"', '\'') ?: return null
    // A literal "null" string, in any case, counts as missing.
    if (s.isEmpty() || s.equals("null", ignoreCase = true)) return null
    if (s.startsWith("//")) s = "https:$s"                        // protocol-relative
    s = s.replace(" ", "%20")                                     // khoảng trắng → mã hoá
    if (s.startsWith("http://image.tmdb.org")) s = "https://" + s.removePrefix("http://")
    return if (s.startsWith("http://") || s.startsWith("https://")) s else null
}
