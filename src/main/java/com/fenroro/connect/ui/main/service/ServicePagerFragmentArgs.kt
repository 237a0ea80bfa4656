/*
 * Carries a navigation argument holding one category id, written to and read from a Bundle under
 * the key "category_id".
 */
package com.fenroro.connect.ui.main.service

import android.os.Bundle
import androidx.navigation.NavArgs

data class ServicePagerFragmentArgs(
    val categoryId: Int = 0
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("category_id", categoryId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ServicePagerFragmentArgs {
            // Sets the class loader so the bundle can be read by this class.
            bundle.classLoader = ServicePagerFragmentArgs::class.java.classLoader
            val __categoryId : Int
            // A missing key falls back to 0, the same default the constructor uses.
            if (bundle.containsKey("category_id")) {
                __categoryId = bundle.getInt("category_id")
            } else {
                __categoryId = 0
            }
            return ServicePagerFragmentArgs(__categoryId)
        }
    }
}
