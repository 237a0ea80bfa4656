/*
 * Carries the two navigation arguments of the Me screen and converts them to and from a Bundle
 * under the keys "nav_to" and "message_id".
 */
package com.fenroro.connect.ui.main.me

import android.os.Bundle
import androidx.navigation.NavArgs

data class MeFragmentArgs(
    val navTo: String? = null,
    val messageId: Int = 0
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("nav_to", this.navTo)
        result.putInt("message_id", this.messageId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MeFragmentArgs {
            bundle.classLoader = MeFragmentArgs::class.java.classLoader
            // A missing key falls back to the constructor defaults of null and 0.
            return MeFragmentArgs(
                if (bundle.containsKey("nav_to")) bundle.getString("nav_to") else null,
                if (bundle.containsKey("message_id")) bundle.getInt("message_id") else 0
            )
        }
    }
}
