/*
 * Shows a searchable list of specialities in a dialog that fills the screen, with filter, reset,
 * close and clear buttons. The caller assigns list before the view is created, because
 * onViewCreated copies it into MultiSpecialityAdapter once. Typing filters the adapter and hides
 * the filter button while text is present. Pressing filter passes the checked items and the dialog
 * to onMultiSelectResponse, then dismisses. The dialog cannot be cancelled, so it closes only
 * through close or a successful filter.
 */
package com.fenroro.connect.ui.speciality.multiselect

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.extension.toast
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.ui.BaseDialogFragment

class MultiSpecialityDialog : BaseDialogFragment() {

  companion object {
    const val TAG = "MultiSpecialityDialog"

    /**
     * The arguments bundle stays empty, so data reaches the dialog only through the public
     * properties set after creation.
     */
    fun newInstance(): MultiSpecialityDialog {
      val arguments = Bundle()
      val fragment = MultiSpecialityDialog()
      fragment.arguments = arguments
      return fragment
    }
  }

  /**
   * Read only in onViewCreated, so it must be assigned before the view exists.
   */
  var list: List<SpecialityResponse.Data> = arrayListOf()
  lateinit var recyclerAdapter: MultiSpecialityAdapter
  private lateinit var btnFilter: Button

  /**
   * Invoked only when at least one item is checked; if it is null, the dialog still dismisses.
   */
  var onMultiSelectResponse: ((Dialog?, List<SpecialityResponse.Data>) -> Unit)? = null
  private lateinit var editSearch: EditText

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.dialog_specialist_mulit_choice_list, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    recyclerAdapter = MultiSpecialityAdapter(requireContext()).apply {
      primaryColor = getPrimaryColor()
    }
    recyclerAdapter.addItems(list)

    view.findViewById<RecyclerView>(R.id.recyclerView).apply {
      layoutManager = LinearLayoutManager(context)
      adapter = recyclerAdapter
    }

    btnFilter = view.findViewById<Button>(R.id.btn_filter).apply {
      setOnClickListener(::onClickFilter)
      setTextColor(getActionColor())
    }

    editSearch = view.findViewById<EditText>(R.id.edit_text_search).apply {
      setHint("Search")
      addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
          // The adapter gets the untrimmed text, while the check below trims it, so text of only
          // spaces still shows the filter button.
          recyclerAdapter.filter(s.toString())

          // The filter button is only shown while no search text is entered
          if (TextUtils.isEmpty(s.toString().trim())) {
            btnFilter.visibility = View.VISIBLE
          } else {
            btnFilter.visibility = View.INVISIBLE
          }
        }
      })
      // Clearing the text after the watcher is attached runs onTextChanged with empty text, so the
      // button starts visible.
      setText(null)
    }

    view.findViewById<Button>(R.id.btn_reset).apply {
      setOnClickListener(::onClickReset)
      setTextColor(getActionColor())
    }

    view.findViewById<Button>(R.id.btn_close).apply {
      setOnClickListener(::onClickClose)
    }

    view.findViewById<View>(R.id.btn_clear).apply {
      setOnClickListener(::onClickClear)
    }
  }

  private fun onClickClear(view: View) {
    // This goes through the watcher, so the filter is cleared and the filter button shown again.
    editSearch.setText(null)
  }

  private fun onClickClose(view: View) {
    dialog?.dismiss()
  }

  private fun onClickReset(view: View) {
    // Only the checked items are reset; the search text is left as is.
    recyclerAdapter.resetCheckedList()
  }

  private fun onClickFilter(view: View) {
    val selectedItems = recyclerAdapter.getCheckedList()
    // With nothing checked, the callback is skipped and the dialog stays open behind a toast.
    if (selectedItems.isNotEmpty()) {
      onMultiSelectResponse?.invoke(dialog, selectedItems)
      dialog?.dismiss()
    } else {
      requireActivity().toast("Select at least one")
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return AppCompatDialog(requireContext(), R.style.DialogFragment).apply {
      setCanceledOnTouchOutside(false)
      // The dialog can only be closed through the close button or a successful filter, not by back
      // or an outside touch; the fragment's own flag is cleared too, as it applies it to the dialog.
      setCancelable(false)
      this@MultiSpecialityDialog.isCancelable = false
      window?.apply {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Window features must be requested before content is set, so this is done while the
        // dialog is built.
        requestFeature(Window.FEATURE_NO_TITLE)
        attributes = attributes.apply { gravity = Gravity.CENTER }
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // This runs on every start, overriding the centered size so the window fills both directions.
    dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }
}
