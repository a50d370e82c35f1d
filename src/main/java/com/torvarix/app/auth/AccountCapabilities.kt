/*
 * Maps a profile to capability flags: any non-null user is a shopper hunter, while mapper and
 * runner need their profile flags true.
 */
package com.torvarix.app.auth

import com.torvarix.app.data.UserProfile

data class AccountCapabilities(
    val shopperHunter: Boolean,
    val mapper: Boolean,
    val runner: Boolean,
)

fun accountCapabilities(user: UserProfile?): AccountCapabilities = AccountCapabilities(
    shopperHunter = user != null,
    mapper = user?.is_mapper == true,
    runner = user?.is_runner == true,
)
