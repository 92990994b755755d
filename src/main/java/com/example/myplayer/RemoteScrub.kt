package com.example.myplayer

/** Calcul de la position de scrub pendant qu'une touche est maintenue : le pas
 *  grandit à chaque répétition. [direction] = +1 ou -1. */
class RemoteScrub(val keyCode: Int, private val direction: Int, position: Long) {
    var target = position
        private set
    private var tick = 0
    init { require(direction == 1 || direction == -1) }

    /** Avance d'un cran de répétition et renvoie la nouvelle position cible. */
    fun advance(duration: Long): Long {
        // Steps are 10 s, then 40 s, then 60 s four times, then 109, 139 and so on, up to 300 s
        // from tick 13.
        val seconds = when { tick == 0 -> 10L; tick == 1 -> 40L; tick in 2..5 -> 60L; else -> minOf(300L, 109L + (tick - 6) * 30L) }
        // Clamped to 0..duration. A negative duration makes coerceIn throw.
        target = (target + direction * seconds * 1000L).coerceIn(0L, duration)
        tick++
        return target
    }
}
