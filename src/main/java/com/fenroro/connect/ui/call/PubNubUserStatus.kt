package com.fenroro.connect.ui.call

/**
 * One occupant of a channel and the status it set in its presence state ("Live" while reachable).
 */
data class PubNubUserStatus(val uuid: String, val status: String?)
