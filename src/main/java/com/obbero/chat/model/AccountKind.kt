/*
 * Names the two kinds an Account can be, held in Account.kind.
 */
package com.obbero.chat.model

enum class AccountKind { Person, Official }
