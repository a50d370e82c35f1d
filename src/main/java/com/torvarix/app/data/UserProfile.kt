package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * The signed-in account as the server returns it (login, register, me). Property names are the
 * JSON keys; null capability flags count as false.
 */
@Serializable
data class UserProfile(
    val id: Long,
    val points_balance: Long = 0,
    val is_mapper: Boolean? = null,
    val is_runner: Boolean? = null,
)
