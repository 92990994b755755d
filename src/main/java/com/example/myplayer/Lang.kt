/*
 * Maps device country codes and stored language codes to one of seven app languages, with English
 * as the default for unknown or null input. Each entry carries a lowercase code, a native-script
 * label and an index; English alone has index -1, and the other six count up from 0.
 */
package com.example.myplayer

// App language.
enum class Lang(val code: String, val label: String, val index: Int) {
    /**
     * English is the fallback returned by forCountry, not an entry in the 0-based index range.
     */
    EN("en", "English", -1),
    AR("ar", "العربية", 0),
    FR("fr", "Français", 1),
    NL("nl", "Nederlands", 2),
    DE("de", "Deutsch", 3),
    ES("es", "Español", 4),
    IT("it", "Italiano", 5);

    companion object {
        /**
         * Case-insensitive match, so "FR" and "fr" both give FR; a null or unknown code returns
         * null.
         */
        fun fromCode(c: String?) = values().firstOrNull { it.code.equals(c, true) }

        // Pick a language from the device country (ISO 3166-1).
        // Countries not listed here fall back to English.
        fun forCountry(cc: String?): Lang = when (cc?.uppercase()) {
            // Arabic
            "EG", "SA", "AE", "QA", "KW", "BH", "OM", "YE", "JO", "LB", "IQ", "SY",
            "PS", "MA", "DZ", "TN", "LY", "SD", "MR", "SO", "DJ", "KM" -> Lang.AR
            // French
            "FR", "MC", "SN", "CI", "BF", "ML", "NE", "TG", "BJ", "GN", "CM", "GA",
            "CG", "CD", "MG", "RE", "GP", "MQ", "HT", "LU" -> Lang.FR
            // Dutch / German / Spanish / Italian
            "NL", "BE", "SR", "AW", "CW", "SX" -> Lang.NL
            "DE", "AT", "CH", "LI" -> Lang.DE
            "ES", "MX", "AR", "CO", "CL", "PE", "VE", "EC", "BO", "PY", "UY", "GT",
            "CU", "DO", "HN", "SV", "NI", "CR", "PA", "PR", "GQ" -> Lang.ES
            "IT", "SM", "VA" -> Lang.IT
            else -> Lang.EN
        }
    }
}
