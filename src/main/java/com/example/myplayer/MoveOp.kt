/*
 * Declares four fixed move operations: up, down, top and bottom.
 */
package com.example.myplayer

enum class MoveOp { UP, DOWN, TOP, BOTTOM }
