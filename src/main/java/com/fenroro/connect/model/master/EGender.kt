/*
 * Maps each gender to a fixed value string, a display string resource and a view item id, so one
 * constant links all three.
 */
package com.fenroro.connect.model.master

import com.fenroro.connect.R

enum class EGender {
    MALE {
        override fun getValue(): String {
            return "Male"
        }

        override fun getStringResId(): Int {
            return R.string.male
        }

        override fun getItemId(): Int {
            return R.id.item_male
        }
    },

    FEMALE {
        override fun getValue(): String {
            return "Female"
        }

        override fun getStringResId(): Int {
            return R.string.female
        }

        override fun getItemId(): Int {
            return R.id.item_female
        }
    };

    /**
     * Every constant must override all three methods, so adding a gender needs a value, a string
     * resource and an item id.
     */
    abstract fun getValue(): String
    abstract fun getStringResId(): Int
    abstract fun getItemId(): Int

}
