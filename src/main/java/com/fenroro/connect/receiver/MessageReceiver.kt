package com.fenroro.connect.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands each local broadcast it is registered for to the screen, which refreshes its inbox.
 */
class MessageReceiver(private val listener: IMessageRefreshListener) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The intent is passed on untouched; the IntentFilter given at registration decides what
        // arrives.
        listener.refreshInbox(intent)
    }

    interface IMessageRefreshListener {
        fun refreshInbox(intent: Intent)
    }
}
