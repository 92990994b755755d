@file:JvmName("UserDataKt")

package com.example.myplayer

/** Виртуальные категории. */
const val VIRT_FAV = "__fav__"
const val VIRT_RESUME = "__resume__"
const val VIRT_LAST = "__last__"

/** Время удержания, мс, для входа в режим перетаскивания. */
const val HOLD_MS = 3000L

/** Сколько записей порядка каналов хранить на категорию. */
const val MAX_CHANNEL_ORDER = 600

/** Сдвиг элемента в списке. null — элемента нет или двигать некуда. */
fun <T> List<T>.movedBy(item: T, op: MoveOp): List<T>? {
    val i = indexOf(item).takeIf { it >= 0 } ?: return null
    val j = when (op) {
        MoveOp.UP -> i - 1
        MoveOp.DOWN -> i + 1
        MoveOp.TOP -> 0
        MoveOp.BOTTOM -> lastIndex
    }
    // Returns null when the item is already at the requested end, for example UP at index 0.
    if (j !in indices || j == i) return null
    // For example, moving a in [a, b, c] to BOTTOM gives i 0 and j 2, which yields [b, c, a].
    return toMutableList().also { it.removeAt(i); it.add(j, item) }
}
