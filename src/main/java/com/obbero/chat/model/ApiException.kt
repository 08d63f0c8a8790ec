package com.obbero.chat.model

/** An error returned by the API. */
class ApiException(val status: Int, val code: String, message: String) : Exception(message)
