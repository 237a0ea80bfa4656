/*
 * Sign-in modes, each with a numeric type and a label.
 */
package com.fenroro.connect.model.master

enum class LoggedInMode(val type: Int, val value: String) {
    LOGGED_OUT(0, "Log out"),
    GOOGLE(1, "Google"),
    FB(2, "Facebook")
}
