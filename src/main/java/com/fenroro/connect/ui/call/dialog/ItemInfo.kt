/*
 * Holds one label and value pair shown as a single row.
 */
package com.fenroro.connect.ui.call.dialog

data class ItemInfo(
        var label: String,
        var info: String
)
