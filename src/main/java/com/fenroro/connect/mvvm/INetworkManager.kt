/*
 * Lets callers ask whether a network connection is currently available.
 */
package com.fenroro.connect.mvvm

interface INetworkManager {
    fun isNetworkConnected(): Boolean
}
