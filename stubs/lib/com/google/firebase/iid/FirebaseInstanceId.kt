package com.google.firebase.iid

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

/**
 * Stand-in for FirebaseInstanceId and InstanceIdResult (com.google.firebase:firebase-iid), whose ids and tokens come from
 * Google's servers: they are made on the device and kept in the default FirebaseApp's preferences
 * until deleteInstanceId.
 */
class FirebaseInstanceId private constructor(private val store: SharedPreferences) {
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(value("id"), value("token")))

    /** Drops the id and its token (blocking); the next instanceId makes new ones. */
    fun deleteInstanceId() {
        synchronized(store) { store.edit().clear().commit() }
    }

    private fun value(key: String) = synchronized(store) {
        store.getString(key, null) ?: UUID.randomUUID().toString().also { store.edit().putString(key, it).apply() }
    }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseInstanceId(FirebaseApp.getInstance().applicationContext
            .getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE))
    }
}

class InstanceIdResult(val id: String, val token: String)
