package com.snatik.storage

import android.content.Context

/**
 * Stand-in for the Android Storage library (com.snatik:storage), which no registry serves. The app
 * only creates it (DataManager.storage) and calls none of its members, so this holds just the
 * context whose folders it would work on.
 */
class Storage(val context: Context)
