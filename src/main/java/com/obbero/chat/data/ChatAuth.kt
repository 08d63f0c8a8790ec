package com.obbero.chat.data

/**
 * Token lifetimes, the refresh rule and the authorization header.
 */
object ChatAuth {
    /** Access token lifetime, in seconds. */
    const val accessLifetime = 15 * 60

    /** Refresh token lifetime, in days. */
    const val refreshLifetimeDays = 30

    /** Refresh when the remaining access lifetime falls to or below this. */
    const val refreshLeewayMillis = 60_000L

    /**
     * True when the time left until [expiresAtMillis], measured from
     * [nowMillis], is at or below the leeway.
     */
    fun needsRefresh(expiresAtMillis: Long, nowMillis: Long): Boolean =
        (expiresAtMillis - nowMillis) <= refreshLeewayMillis

    /**
     * Value for the Authorization header; the token is placed after the scheme unchanged.
     */
    fun header(accessToken: String) = "Bearer $accessToken"
}
