package com.example.myplayer

/** Сервер ответил кодом ошибки HTTP. */
class ServerResponseException(val status: Int, message: String,
                              val responseUrl: String? = null) : IllegalStateException(message)
