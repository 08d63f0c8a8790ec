/*
 * Closed set of authentication destinations; only Verify carries data, the email and password.
 */
package com.obbero.chat.ui

internal sealed interface AuthRoute {
    data object Signup : AuthRoute

    data class Verify(
        val email: String,
        val password: String,
    ) : AuthRoute

    data object Reset : AuthRoute
}
