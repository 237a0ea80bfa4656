/*
 * Provides one identifier per app install, created on first use and then reused. The first call to
 * id writes a random UUID into a file named INSTALLATION in the app's files directory, reads it
 * back and keeps the text in memory for later calls. id is synchronized, so concurrent first calls
 * cannot both write the file. Any failure is sent to Crashlytics and leaves the cache null, so the
 * method returns null and the next call tries again.
 */
package com.fenroro.connect.utils

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

object UUIDGenerator {
    /**
     * In-memory copy of the file's contents; stays null until a read succeeds.
     */
    private var sID: String? = null
    private const val INSTALLATION = "INSTALLATION"

    @Synchronized
    fun id(context: Context): String? {
        if (sID == null) {
            val installation = File(context.filesDir, INSTALLATION)
            try {
                Log.d(
                    "Phone", "File Exists - " + installation.exists()
                )
                if (!installation.exists()) {
                    writeInstallationFile(installation)
                }
                // The value is always taken from the file, even right after writing it, so every
                // call returns exactly what is stored on disk.
                sID = readInstallationFile(installation)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return sID
    }

    @Throws(IOException::class)
    private fun readInstallationFile(installation: File): String {
        Log.d("Phone", "readInstallationFile $installation")
        val f = RandomAccessFile(installation, "r")
        // The whole file is read as the identifier, so its length sets the array size.
        val bytes = ByteArray(f.length().toInt())
        f.readFully(bytes)
        f.close()
        return String(bytes)
    }

    @Throws(IOException::class)
    private fun writeInstallationFile(installation: File) {
        Log.d("Phone", "writeInstallationFile $installation")
        val out = FileOutputStream(installation)
        val id = UUID.randomUUID().toString()
        out.write(id.toByteArray())
        out.close()
    }
}
