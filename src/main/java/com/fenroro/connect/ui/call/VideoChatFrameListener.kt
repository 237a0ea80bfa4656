/*
 * Receives one frame captured from the local video renderer and shows it in a share preview
 * dialog. The dialog's callback saves the bitmap to local storage and toasts the resulting path.
 * The listener then removes itself from the renderer.
 */
package com.fenroro.connect.ui.call

import android.graphics.Bitmap
import android.util.Log
import androidx.fragment.app.DialogFragment
import com.fenroro.connect.extension.toast
import com.fenroro.connect.utils.FileUtil
import org.webrtc.EglRenderer

class VideoChatFrameListener(private val activity: VideoChatActivity) : EglRenderer.FrameListener {
    override fun onFrame(bitmap: Bitmap) {
        // Fragment transactions and toasts are run on the UI thread, not on the thread that
        // delivers the frame.
        activity.runOnUiThread {
            // Replace any open preview with one showing the captured frame
            (activity.supportFragmentManager.findFragmentByTag("preview-tag") as? DialogFragment)?.dismiss()
            ShareImageFragment.newInstance().apply {
                this.capturedBitmap = bitmap
                // After a save, the toast shows the file's absolute path, or "File not found" when
                // saveBitmapToLocal returns null.
                this.callback = {
                    val bitmapFile = FileUtil.saveBitmapToLocal(this@VideoChatFrameListener.activity, it)
                    Log.d("VideoChatActivity", "saveBitmapToLocal - $bitmapFile")
                    this@VideoChatFrameListener.activity.toast(bitmapFile?.absolutePath ?: "File not found")
                }
            }.show(activity.supportFragmentManager, "preview-tag")
            // Only a single frame is captured
            activity.localVideoView.removeFrameListener(this)
        }
    }
}
