/*
 * Shows a full-screen dialog that lists label and info pairs in a vertical list with dividers,
 * plus a close button. The caller sets itemInfoList on the instance before the view is created.
 * onViewCreated then copies those items into a new ItemInfoAdapter and wires the close button.
 * onCreateDialog builds a centred window with no title and the keyboard hidden, and onStart
 * stretches that window to fill the screen in both directions.
 */
package com.fenroro.connect.ui.call.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R

class AppointmentInfoDialog : AppCompatDialogFragment() {

    companion object {
        /**
         * The arguments bundle stays empty; the items do not travel through it, so itemInfoList
         * must be set on the returned instance before it is shown.
         */
        fun getInstance(): AppointmentInfoDialog {
            return AppointmentInfoDialog().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Read only in onViewCreated; null leaves the list empty.
     */
    var itemInfoList: List<ItemInfo>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_appointment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context: Context = view.context

        val adapter = ItemInfoAdapter(context)
        // Items are copied into the adapter once, here; assigning itemInfoList after the view
        // exists does not change what is shown.
        itemInfoList?.let {
            adapter.addItems(it)
        }

        requireView().findViewById<AppCompatImageView>(R.id.img_close).setOnClickListener {
            dialog?.dismiss()
        }

        val layoutManager: LinearLayoutManager = LinearLayoutManager(this.context)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            setLayoutManager(layoutManager)
            // Divider direction follows the layout manager's orientation, which is vertical by
            // default for LinearLayoutManager.
            addItemDecoration(DividerItemDecoration(this.context, layoutManager.orientation))
            setAdapter(adapter)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.DialogFragment).apply {
            window?.apply {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                // Android requires a window feature to be requested before content is set, and the
                // fragment's view is attached to this dialog only after onCreateDialog returns.
                requestFeature(Window.FEATURE_NO_TITLE)
                setGravity(Gravity.CENTER)
            }
        }
    }

    /**
     * Runs each time the fragment starts, after the dialog window exists, so the size set here
     * overrides whatever size the dialog style gives.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Set X and Y sizes of parent layout in the dialog
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

}
