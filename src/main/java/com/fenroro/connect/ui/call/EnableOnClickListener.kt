/*
 * Re-enables a stored view whenever a dialog button with this listener is clicked.
 */
package com.fenroro.connect.ui.call

import android.content.DialogInterface
import android.view.View

class EnableOnClickListener(private val view: View) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        view.isEnabled = true
    }
}
