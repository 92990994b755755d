package com.example.myplayer

/** Un programme du guide (EPG) pour une chaîne. */
data class Program(
    val title: String,
    val description: String,
    val start: Long, // ms epoch
    val end: Long,
) {
    /** Programme en cours. */
    fun isNow(): Boolean {
        // Start is inclusive and end exclusive, so back-to-back programmes never both count as
        // current.
        val now = System.currentTimeMillis(); return now in start until end
    }

    /** Progression (0f..1f) à l'instant [now], 0f si la plage horaire est vide. */
    fun progress(now: Long = System.currentTimeMillis()): Float {
        if (end <= start) return 0f
        // For example, start 0, end 1000 and now 250 give 0.25. Times outside the range clamp to 0
        // or 1.
        return ((now - start).toFloat() / (end - start).toFloat()).coerceIn(0f, 1f)
    }
}
