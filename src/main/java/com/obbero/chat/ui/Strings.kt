package com.obbero.chat.ui

/** Texts of the find / invite row, the same as FriendListScreen shows. */
object Strings {
    const val findFriends = "찾기"
    const val inviteFriends = "초대"
}
