package com.fenroro.connect.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Files behind the Uris that pickers hand back.
 */
object FileUtils {
    private const val TAG = "FileUtils"

    /**
     * A file:// Uri gives its file; a content:// Uri is copied into the cache under its display
     * name. Null when the Uri can't be read.
     */
    fun getFile(context: Context, uri: Uri): File? {
        // A file Uri gives its file only if that file exists.
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path?.let { File(it) }?.takeIf { it.exists() }
        val resolver = context.contentResolver
        // When the provider gives no display name, the Uri's last path segment names the copy.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: return null
        // File(name).name drops any directory parts, so the copy stays in the cache; a later file
        // with the same name replaces it.
        val file = File(context.cacheDir, File(name).name)
        return try {
            // A provider that returns no stream gives null.
            val input = resolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file
        } catch (e: IOException) {
            Log.e(TAG, "Copying $uri failed", e)
            null
        }
    }
}
