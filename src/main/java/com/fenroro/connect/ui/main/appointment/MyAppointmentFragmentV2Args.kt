/*
 * Holds the navigation arguments navTo and messageId and converts them to and from a Bundle under
 * the keys "nav_to" and "message_id". toBundle always writes both keys, so passing its output to
 * fromBundle gives back equal values.
 */
package com.fenroro.connect.ui.main.appointment

import android.os.Bundle
import androidx.navigation.NavArgs

data class MyAppointmentFragmentV2Args(
        val navTo: String? = null,
        val messageId: Int = 0) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("nav_to", this.navTo)
        result.putInt("message_id", this.messageId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MyAppointmentFragmentV2Args {
            // The class loader is set on the bundle before any value is read from it.
            bundle.classLoader = MyAppointmentFragmentV2Args::class.java.classLoader
            val __navTo : String?
            if (bundle.containsKey("nav_to")) {
                __navTo = bundle.getString("nav_to")
            } else {
                __navTo = null
            }
            val __messageId : Int
            // A missing "message_id" key gives 0, the constructor default.
            if (bundle.containsKey("message_id")) {
                __messageId = bundle.getInt("message_id")
            } else {
                __messageId = 0
            }
            return MyAppointmentFragmentV2Args(__navTo, __messageId)
        }
    }
}
