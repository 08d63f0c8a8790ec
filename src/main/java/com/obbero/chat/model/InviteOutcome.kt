/*
 * Records one invite request's outcome; the random default id keeps otherwise-equal outcomes
 * distinct.
 */
package com.obbero.chat.model

import java.util.UUID

data class InviteOutcome(val id: String = UUID.randomUUID().toString(), val requestId: String, val userId: String?)
