/*
 * Lists the three states an Account's status field can take.
 */
package com.obbero.chat.model

enum class AccountStatus { Active, Suspended, Deleted }
