package com.obbero.chat.model

/** Why editing the profile failed. */
enum class ProfileSaveError { InvalidName, InvalidHandle, HandleTaken }
