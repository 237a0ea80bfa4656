/*
 * Full-screen list picker dialog with an optional search box. The caller sets recyclerAdapter,
 * searchHint and searchVisibility before the view is created. onViewCreated reads them once,
 * attaches the adapter to the list and forwards every keystroke to the adapter's filter. When
 * search is hidden, searchHint is shown as a title instead. The close button clears a typed query
 * first and dismisses the dialog only when the box is blank.
 */
package com.fenroro.connect.helper

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter

class ListDialogFragment : DialogFragment() {
    private var  recyclerView: RecyclerView? = null

    private lateinit var editSearch: EditText

    /**
     * Plain property, not stored in arguments. It must be set before onViewCreated, where it is
     * attached to the list.
     */
    var recyclerAdapter: BaseRecyclerViewAdapter<out Any, out RecyclerView.ViewHolder>? = null

    var searchHint: String? = null

    /**
     * true shows the search box and focuses it; false hides it and shows the title.
     */
    var searchVisibility = true

    companion object {
        private const val TAG = "ListDialogFragment"

        /**
         * The bundle starts empty; configuration goes through the properties instead.
         */
        fun newInstance(): ListDialogFragment {
            val fragment = ListDialogFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_master_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = requireView().findViewById(R.id.recycler_view)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = this.recyclerAdapter

        editSearch = requireView().findViewById<TextInputEditText>(R.id.edit_search)
        editSearch.hint = this.searchHint
        editSearch.visibility = if(this.searchVisibility) View.VISIBLE else View.GONE

        if(searchVisibility) {
            editSearch.addTextChangedListener(object  : TextWatcher {

                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each text change re-filters using the full current text.
                    recyclerAdapter?.filter(s.toString())
                }

            })
        }

        if(searchVisibility) {
            editSearch.requestFocus()
        }

        val textTitle = requireView().findViewById<AppCompatTextView>(R.id.text_title)
        textTitle.visibility = if(this.searchVisibility) View.GONE else View.VISIBLE
        textTitle.text = searchHint

        view.findViewById<View>(R.id.close_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // The text is trimmed, so a query of only spaces counts as empty: "ab" is cleared
                // on the first tap, while "   " dismisses straight away.
                val value = editSearch.text.toString().trim()
                val isEmpty = value.isEmpty()

                if (!isEmpty) {
                    editSearch.setText(null)
                } else {
                    dialog?.dismiss()
                }
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.DialogFragment)
        // Outside touches never cancel the dialog, which leaves the close button as the on-screen
        // way out.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)


        dialog.window?.apply {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            // requestFeature has to run before content is set, and DialogFragment sets the content
            // after this method returns.
            requestFeature(Window.FEATURE_NO_TITLE)

            val attributes = attributes
            attributes.gravity = Gravity.CENTER

            this.attributes = attributes
        }


        return  dialog
    }

    override fun onStart() {
        super.onStart()

        // Set in onStart, once the dialog's window is shown, so the dialog fills the screen in
        // both directions.
        dialog?.window?.let{
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

    }
}
