package com.example.myplayer

/** Source + type à écrire dans le magasin de reprise quand la lecture s'arrête. */
data class ResumeCtx(val source: String, val kind: String)
