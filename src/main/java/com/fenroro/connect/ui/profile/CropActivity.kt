/*
 * Reads a UCrop request from its intent and shows the image. On the crop button it cuts out the
 * largest centred area with the requested aspect ratio, shrinks it to the requested maximum size
 * and writes it to the output Uri. Success answers RESULT_OK with UCrop's output extras. Any
 * failure, from loading to writing, goes through finishWithError.
 */
package com.fenroro.connect.ui.profile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenroro.connect.R
import com.yalantis.ucrop.UCrop
import kotlin.math.min

/**
 * Crops the photo a UCrop intent names (its aspect ratio, largest centred area, then scaled into
 * its maximum size) and answers with UCrop's result, as UCropActivity would.
 */
class CropActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)
        findViewById<Toolbar>(R.id.toolbar).apply {
            title = intent.getStringExtra(UCrop.Options.EXTRA_UCROP_TITLE_TEXT_TOOLBAR)
            setBackgroundColor(intent.getIntExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, Color.WHITE))
            setTitleTextColor(intent.getIntExtra(UCrop.Options.EXTRA_UCROP_WIDGET_COLOR_TOOLBAR, Color.BLACK))
        }
        val source = try {
            // A missing Uri, an unreadable stream or data BitmapFactory can't decode all end in
            // null, so the activity finishes with an error before showing anything.
            contentResolver.openInputStream(intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)!!)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return finishWithError(IllegalArgumentException("Image not found"))
        findViewById<ImageView>(R.id.img_crop).setImageBitmap(source)
        findViewById<Button>(R.id.btn_crop).setOnClickListener { crop(source) }
    }

    private fun crop(source: Bitmap) {
        try {
            val ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
            val ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
            // Without both aspect extras the photo's own ratio is used, so nearly the whole image
            // is kept.
            val ratio = if (ratioX > 0 && ratioY > 0) ratioX / ratioY else source.width.toFloat() / source.height
            var width = source.width
            var height = (width / ratio).toInt()
            // The width is fitted first. For example, a 4000x3000 photo at 1:1 gives a height of
            // 4000, which is too tall, so height becomes 3000 and width 3000, cut from x 500, y 0.
            if (height > source.height) {
                height = source.height
                width = (height * ratio).toInt()
            }
            var cropped = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
            val maxX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0)
            val maxY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0)
            // Scaling happens only when both limits are set and one is exceeded. The smaller
            // factor keeps the ratio: 3000x3000 with limits of 1500x1500 gives a scale of 0.5 and
            // a 1500x1500 result.
            if (maxX > 0 && maxY > 0 && (width > maxX || height > maxY)) {
                val scale = min(maxX.toFloat() / width, maxY.toFloat() / height)
                cropped = Bitmap.createScaledBitmap(cropped, (width * scale).toInt(), (height * scale).toInt(), true)
            }
            val output = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
            // An unknown format name makes valueOf throw, and the catch turns that into an error
            // result.
            val format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME) ?: "JPEG")
            contentResolver.openOutputStream(output)!!.use {
                cropped.compress(format, intent.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90), it)
            }
            // The ratio returned is the one the image was cropped to; the width and height are
            // those of the saved bitmap, after any scaling.
            setResult(RESULT_OK, Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, ratio)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, cropped.width)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, cropped.height))
            finish()
        } catch (e: Exception) {
            finishWithError(e)
        }
    }

    private fun finishWithError(error: Throwable) {
        // The throwable travels as a Serializable extra under UCrop's error key, where
        // UCrop.getError reads it.
        setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, error))
        finish()
    }
}
