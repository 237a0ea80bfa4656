/*
 * Lists the three feedback kinds. Each ties a view id and a label string resource to the type
 * string it carries.
 */
package com.fenroro.connect.ui.feedback

import android.content.Context
import com.fenroro.connect.R

enum class EFeedbackType  {
    FEEDBACK {
        override val itemId: Int
            get() = R.id.rb_feedback
        override val stringResId: Int
            get() = R.string.label_feedback
        override val type: String
            get() = "Feedback"

        // Resolves stringResId through the given context's resources and returns the label text.
        override fun getStringRes(context: Context) = context.getString(stringResId)
    },
    SUGGESTION {
        override val itemId: Int
            get() = R.id.rb_suggestion
        override val stringResId: Int
            get() = R.string.label_suggestion
        override val type: String
            get() = "Suggestion"

        override fun getStringRes(context: Context) = context.getString(stringResId)
    },
    BUG {
        override val itemId: Int
            get() = R.id.rb_report_issue
        override val stringResId: Int
            get() = R.string.label_report_issue
        // Unlike the other two constants, the type string here does not match the constant name:
        // BUG carries "Issue".
        override val type: String
            get() = "Issue"

        override fun getStringRes(context: Context) = context.getString(stringResId)
    },;

    /**
     * View id linked to this constant, with a different id for each of the three constants.
     */
    abstract val itemId: Int
    abstract val stringResId: Int
    abstract val type: String
    abstract fun getStringRes(context: Context): String
}
