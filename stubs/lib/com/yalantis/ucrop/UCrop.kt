package com.yalantis.ucrop

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Stand-in for uCrop's builder (com.yalantis:ucrop): the only build a registry serves (2.2.0) is
 * made on the old support library, which the app no longer has. This holds just what the app
 * calls: the builder puts the source, destination, aspect ratio, maximum size and options into an
 * intent, which the app aims at its own CropActivity; the crop's result is read back from the
 * answer's extras.
 */
class UCrop private constructor(source: Uri, destination: Uri) {
    private val options = Bundle().apply {
        putParcelable(EXTRA_INPUT_URI, source)
        putParcelable(EXTRA_OUTPUT_URI, destination)
    }

    fun withAspectRatio(x: Float, y: Float) = apply {
        options.putFloat(EXTRA_ASPECT_RATIO_X, x)
        options.putFloat(EXTRA_ASPECT_RATIO_Y, y)
    }

    fun withMaxResultSize(width: Int, height: Int) = apply {
        options.putInt(EXTRA_MAX_SIZE_X, width)
        options.putInt(EXTRA_MAX_SIZE_Y, height)
    }

    fun withOptions(options: Options) = apply { this.options.putAll(options.bundle) }

    /** The crop request, with no screen named yet: the caller names the one that crops. */
    fun getIntent(context: Context): Intent = Intent().putExtras(options)

    /** What the crop screen shows and how it writes the result. */
    class Options {
        val bundle = Bundle()

        fun setCompressionQuality(quality: Int) = bundle.putInt(EXTRA_COMPRESSION_QUALITY, quality)
        fun setToolbarColor(color: Int) = bundle.putInt(EXTRA_TOOL_BAR_COLOR, color)
        fun setToolbarWidgetColor(color: Int) = bundle.putInt(EXTRA_UCROP_WIDGET_COLOR_TOOLBAR, color)
        fun setActiveWidgetColor(color: Int) = bundle.putInt("$PREFIX.ActiveWidgetColor", color)
        fun setToolbarTitle(title: String?) = bundle.putString(EXTRA_UCROP_TITLE_TEXT_TOOLBAR, title)
        fun setStatusBarColor(color: Int) = bundle.putInt("$PREFIX.StatusBarColor", color)
        fun setHideBottomControls(hide: Boolean) = bundle.putBoolean("$PREFIX.HideBottomControls", hide)
        fun setFreeStyleCropEnabled(enabled: Boolean) = bundle.putBoolean("$PREFIX.FreeStyleCrop", enabled)

        companion object {
            const val EXTRA_COMPRESSION_FORMAT_NAME = "$PREFIX.CompressionFormatName"
            const val EXTRA_COMPRESSION_QUALITY = "$PREFIX.CompressionQuality"
            const val EXTRA_TOOL_BAR_COLOR = "$PREFIX.ToolbarColor"
            const val EXTRA_UCROP_WIDGET_COLOR_TOOLBAR = "$PREFIX.ToolbarWidgetColor"
            const val EXTRA_UCROP_TITLE_TEXT_TOOLBAR = "$PREFIX.ToolbarTitle"
        }
    }

    companion object {
        private const val PREFIX = "com.yalantis.ucrop"
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96
        const val EXTRA_INPUT_URI = "$PREFIX.InputUri"
        const val EXTRA_OUTPUT_URI = "$PREFIX.OutputUri"
        const val EXTRA_OUTPUT_CROP_ASPECT_RATIO = "$PREFIX.CropAspectRatio"
        const val EXTRA_OUTPUT_IMAGE_WIDTH = "$PREFIX.ImageWidth"
        const val EXTRA_OUTPUT_IMAGE_HEIGHT = "$PREFIX.ImageHeight"
        const val EXTRA_ERROR = "$PREFIX.Error"
        const val EXTRA_ASPECT_RATIO_X = "$PREFIX.AspectRatioX"
        const val EXTRA_ASPECT_RATIO_Y = "$PREFIX.AspectRatioY"
        const val EXTRA_MAX_SIZE_X = "$PREFIX.MaxSizeX"
        const val EXTRA_MAX_SIZE_Y = "$PREFIX.MaxSizeY"

        fun of(source: Uri, destination: Uri) = UCrop(source, destination)

        fun getOutput(result: Intent): Uri? = result.getParcelableExtra(EXTRA_OUTPUT_URI)

        fun getError(result: Intent): Throwable? = result.getSerializableExtra(EXTRA_ERROR) as? Throwable
    }
}
