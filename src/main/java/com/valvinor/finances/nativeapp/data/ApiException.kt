package com.valvinor.finances.nativeapp.data

/** Copper API failure with an error [code] and the [httpStatus] of the response. */
class ApiException(
    val code: String,
    message: String,
    val httpStatus: Int,
) : Exception(message)
