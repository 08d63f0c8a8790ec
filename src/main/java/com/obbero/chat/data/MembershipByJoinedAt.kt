/*
 * Orders memberships earliest joinedAt first, listing members in entry order.
 */
package com.obbero.chat.data

import com.obbero.chat.model.Membership

class MembershipByJoinedAt : Comparator<Membership> { // 입장순
    override fun compare(a: Membership, b: Membership): Int = compareValues(a.joinedAt, b.joinedAt)
}
