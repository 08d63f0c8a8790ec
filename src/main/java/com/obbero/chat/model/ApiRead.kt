/*
 * Pairs a user id with a last-read sequence number.
 */
package com.obbero.chat.model

data class ApiRead(val userId: String, val lastReadSeq: Int)
