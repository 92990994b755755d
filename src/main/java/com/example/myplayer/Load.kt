/*
 * Loading state: a value, an error message, or still busy.
 */
package com.example.myplayer

sealed interface Load<out T> {
    data class Ok<T>(val v: T) : Load<T>
    data class Err(val m: String) : Load<Nothing>
    object Busy : Load<Nothing>
}
