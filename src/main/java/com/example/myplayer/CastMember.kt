package com.example.myplayer

/**
 * Карточка одного актёра в фильме: [name] (имя), [character] (роль),
 * [photo] (URL профиля или null). Без [character] и [photo] карточка
 * состоит только из имени (фолбэк из строки, разбитой по разделителям).
 */
data class CastMember(val name: String, val character: String = "", val photo: String? = null)
