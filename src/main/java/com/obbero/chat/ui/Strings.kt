package com.obbero.chat.ui

/** Texts of the find / invite row, shared by FriendListScreen and FindFriendsRow. */
object Strings {
    const val findFriends = "찾기"
    const val inviteFriends = "초대"
}
