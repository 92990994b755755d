package com.example.myplayer

import android.content.Context
import android.content.SharedPreferences

class AppPrefs(context: Context) {
    /**
     * Matches anywhere inside a name and ignores case. "18+" also matches with spaces before the
     * plus.
     */
    companion object { private val ADULT = Regex("xxx|adult|porn|18\\s*\\+|sex|erotic", RegexOption.IGNORE_CASE) }
    private val sp = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Stored as the text "external" or "internal". Any other stored value reads as false.
     */
    var externalPlayer: Boolean
        get() = sp.getString("player", "internal") == "external"
        set(v) { sp.edit().putString("player", if (v) "external" else "internal").apply() }

    /** true: time shows 24 hours; false: 12 hours. */
    var clock24: Boolean
        get() = sp.getBoolean("clock24", false)
        set(v) { sp.edit().putBoolean("clock24", v).apply() }

    /** true: names sorted A-Z. */
    var sortAz: Boolean
        get() = sp.getBoolean("sort_az", false)
        set(v) { sp.edit().putBoolean("sort_az", v).apply() }

    /** Aspect mode index, 0 by default. */
    var aspect: Int
        get() = sp.getInt("aspect", 0)
        set(v) { sp.edit().putInt("aspect", v).apply() }

    /** Filter adult content from lists. */
    var parental: Boolean
        get() = sp.getBoolean("parental", false)
        set(v) { sp.edit().putBoolean("parental", v).apply() }
    var pin: String
        get() = sp.getString("pin", "") ?: ""
        set(v) { sp.edit().putString("pin", v).apply() }

    /** App language. "auto" is the default. */
    var language: String
        get() = sp.getString("language", "auto") ?: "auto"
        set(v) { sp.edit().putString("language", v).apply() }

    /** Language code derived from the network location. Empty = unknown. */
    var ipLanguage: String
        get() = sp.getString("ip_lang", "") ?: ""
        set(code) { sp.edit().putString("ip_lang", code).putLong("ip_lang_at", System.currentTimeMillis()).apply() }
    /** Wall-clock ms when ipLanguage was last stored (0 = never). */
    val ipLanguageAt: Long get() = sp.getLong("ip_lang_at", 0L)

    /** Subtitle appearance for the internal player. */
    fun subStyle(): SubStyle = SubStyle(
        size = sp.getInt("sub_size", 100),
        color = sp.getInt("sub_color", 0),
        bg = sp.getBoolean("sub_bg", true)
    )
    /**
     * All three fields go in one edit, so a reader never sees a partial style. apply() writes
     * asynchronously.
     */
    fun setSubStyle(s: SubStyle) {
        sp.edit().putInt("sub_size", s.size).putInt("sub_color", s.color)
            .putBoolean("sub_bg", s.bg).apply()
    }

    /** Hidden items per section. */
    fun hidden(kind: String): Set<String> = sp.getStringSet("hide_$kind", emptySet()) ?: emptySet()
    /**
     * An empty set hides nothing in that section. Keys are per kind, as "hide_<kind>".
     */
    fun setHidden(kind: String, names: Set<String>) {
        // The copy keeps the stored set separate from the caller's set, so later changes to it do
        // not reach preferences.
        sp.edit().putStringSet("hide_$kind", HashSet(names)).apply()
    }
    // Hidden by the user's list, or matched as adult while parental filtering is on.
    fun isHidden(kind: String, name: String): Boolean =
        name in hidden(kind) || (parental && ADULT.containsMatchIn(name))
}
