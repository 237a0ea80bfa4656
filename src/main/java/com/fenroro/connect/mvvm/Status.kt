/*
 * The three states a Resource reports to an observing screen.
 */
package com.fenroro.connect.mvvm

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
