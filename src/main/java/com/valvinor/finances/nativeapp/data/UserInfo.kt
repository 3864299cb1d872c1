/*
 * Immutable user record of id, email and name, compared by value.
 */
package com.valvinor.finances.nativeapp.data

data class UserInfo(
    val id: Int,
    val email: String,
    val name: String
)
