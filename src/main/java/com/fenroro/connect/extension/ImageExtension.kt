/*
 * Loads, tints and saves images for ImageView and Bitmap. Three loaders pass a URL to Glide
 * through the application context, and one reads an APK asset on the calling thread. Three
 * functions build ColorStateList tints with a pre-Lollipop compat path, and one writes a Bitmap as
 * a JPEG. The functions share no state and can be called in any order.
 */
package com.fenroro.connect.extension

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.widget.ImageView

import androidx.core.widget.ImageViewCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.fenroro.connect.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Kotlin Extension Functions for ImageView
 */

inline fun ImageView.onBindThumbnailImage(thumbnailUrl: String?, requestOptions: RequestOptions = RequestOptions().error(R.drawable.img_error_drawable).centerCrop()) {
    // A requestOptions passed by the caller replaces the whole default, so the error drawable and
    // centerCrop apply only if they are passed again.
    Glide.with(this.context.applicationContext)
            .asBitmap()
            .load(thumbnailUrl)
            .apply(requestOptions)
            .into(this)
}

inline fun ImageView.onBindImage(url: String?) {
    // With no options, the view's own scaleType applies and a failed load shows no error drawable.
    Glide.with(this.context.applicationContext)
            .asBitmap()
            .load(url)
            .into(this)
}

inline fun ImageView.onBindGifImage(url: String?) {
    Glide.with(this.context.applicationContext)
            .asGif()
            .load(url)
            .into(this)
}

inline fun ImageView.onBindAssetImage(fileName: String) {
    // Decodes on the calling thread. A missing asset is only printed, and an undecodable one gives
    // a null drawable that clears the view. The finally block closes the stream only when open
    // succeeded.
    var stream: InputStream? = null
    try {
        stream = this.context.assets.open(fileName)
        this.setImageDrawable(Drawable.createFromStream(stream, null))
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        stream?.close()
    }
}

inline fun ImageView.setImageTintColor(color: Int) {
    // Both branches set the same single color for every state.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        imageTintList = ColorStateList.valueOf(color)
    } else {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }
}

inline fun ImageView.applyImageColorState(selectColor: Int, unSelectColor: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Entries match in order. Selected takes selectColor, and the empty array matches any
        // state, so all other states take unSelectColor. The compat branch's not-selected entry
        // covers the same two cases.
        imageTintList = ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_selected),
                        intArrayOf()
                ),
                intArrayOf(
                        selectColor,
                        unSelectColor
                ))
    } else {
        ImageViewCompat.setImageTintList(this, ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_selected),
                        intArrayOf(-android.R.attr.state_selected)
                ),
                intArrayOf(
                        selectColor,
                        unSelectColor
                )))
    }
}

inline fun ImageView.applyImageEnableColorState(enabledColor: Int, disabledColor: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Same scheme keyed on enabled: an enabled view takes enabledColor, and any other state
        // takes disabledColor.
        imageTintList = ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_enabled),
                        intArrayOf()
                ),
                intArrayOf(
                        enabledColor,
                        disabledColor
                ))
    } else {
        ImageViewCompat.setImageTintList(this, ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_enabled),
                        intArrayOf(-android.R.attr.state_enabled)
                ),
                intArrayOf(
                        enabledColor,
                        disabledColor
                )))
    }
}

fun Bitmap.saveImage(context: Context, fileName: String) {
    try {
        // Overwrites any file with the same name in the app's external files directory, at JPEG
        // quality 100. use closes the stream even if compress throws, and isSaved holds compress's
        // result.
        val isSaved = FileOutputStream(context.getExternalFilesDir(null).toString() + File.separator + fileName).use { fos ->
            compress(Bitmap.CompressFormat.JPEG, 100, fos)
        }
        Log.d("Bitmap", "####Bimtap_Saved = " + isSaved)
    } catch (e: IOException) {
        Log.d("Bitmap", "####Bitmap_Exception = " + e)
        e.printStackTrace()
    }
}
