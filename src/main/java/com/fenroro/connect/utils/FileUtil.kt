package com.fenroro.connect.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Bitmaps written to the app's own folders.
 */
object FileUtil {
    private const val TAG = "FileUtil"
    const val PROFILE_IMAGE = "profile_image.png"

    /**
     * Keeps the social profile picture in the app's files, replacing the previous one.
     */
    fun saveToLocal(context: Context, bitmap: Bitmap) {
        // A fixed name, so each save overwrites the previous picture.
        write(File(context.filesDir, PROFILE_IMAGE), bitmap, Bitmap.CompressFormat.PNG)
    }

    /**
     * Saves a captured frame as a new JPEG in the app's pictures folder; null if it can't be
     * written.
     */
    fun saveBitmapToLocal(context: Context, bitmap: Bitmap): File? {
        // When external storage is unavailable the file goes to internal storage.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        // Named by millisecond, so two saves within the same millisecond write the same file.
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        return if (write(file, bitmap, Bitmap.CompressFormat.JPEG)) file else null
    }

    private fun write(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat): Boolean = try {
        file.parentFile?.mkdirs()
        // Returns compress's result, which is false when the bitmap can't be encoded; PNG ignores
        // the quality.
        FileOutputStream(file).use { bitmap.compress(format, 100, it) }
    } catch (e: IOException) {
        Log.e(TAG, "Saving ${file.name} failed", e)
        false
    }
}
