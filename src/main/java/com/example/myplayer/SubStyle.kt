package com.example.myplayer

/** Стиль субтитров: [size] в процентах, [color] — цвет, [bg] — плашка под текстом. */
data class SubStyle(val size: Int = 100, val color: Int = 0, val bg: Boolean = true)
