/*
 * Message states, each paired with the display string it carries.
 */
package com.fenroro.connect.model.master

enum class EMessageStatus(val status: String) {
    SUBMITTED("Submitted"),
    REPLIED("Replied"),
    ARCHIVED("Archived")
}
