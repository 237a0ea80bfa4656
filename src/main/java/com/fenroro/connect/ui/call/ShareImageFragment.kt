/*
 * Shows a captured bitmap full screen in a dialog that cannot be cancelled, and hands it to a
 * callback supplied by the owner when the user chooses to share. The owner sets capturedBitmap and
 * callback before the view is created. onViewCreated reads them to fill the image and wire the
 * toolbar and buttons, onCreateDialog builds the dialog, and onStart stretches its window over the
 * whole screen.
 */
package com.fenroro.connect.ui.call

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import com.fenroro.connect.R

class ShareImageFragment : AppCompatDialogFragment() {

    /**
     * Read in onViewCreated and on each share tap; a null value leaves the image empty and makes a
     * share tap show a toast instead.
     */
    var capturedBitmap: Bitmap? = null
    var callback: ((bitmap: Bitmap) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.share_image_preview, container, false)
    }

    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar = requireView().findViewById(R.id.gallery_toolbar)
        toolbar.setNavigationOnClickListener { dialog?.dismiss() }
        toolbar.title = "Image Captured"

        val photoView: AppCompatImageView = requireView().findViewById(R.id.photo_view)
        photoView.setImageBitmap(capturedBitmap)
        val btnShare: AppCompatButton = requireView().findViewById(R.id.btn_share)
        btnShare.setOnClickListener {
            if (capturedBitmap == null){
                Toast.makeText(it.context, "Image not found", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The callback runs before the dialog is dismissed and is skipped when none was set;
            // the dialog closes either way.
            callback?.invoke(capturedBitmap!!)
            dialog?.dismiss()
        }
        val btnCancel: AppCompatButton = requireView().findViewById(R.id.btn_cancel)
        btnCancel.setOnClickListener {
            dialog?.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.DialogFragment_FullScreen)
        dialog.setCanceledOnTouchOutside(false)
        // Only the toolbar navigation or the buttons close the dialog; the fragment's own flag is
        // cleared too, as it applies it to the dialog.
        dialog.setCancelable(false)
        isCancelable = false

        dialog.window?.let { window ->
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            window.attributes = window.attributes
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then, and it replaces the dialog's
        // default size so the preview covers the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        /**
         * Stores the given bundle, empty by default, as the fragment's arguments; capturedBitmap
         * and callback are not part of it and must be set on the returned fragment.
         */
        fun newInstance(bundle: Bundle = Bundle()) : ShareImageFragment {
            val fragment = ShareImageFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
