/*
 * Builds the NavDirections the home screen navigates with. Each companion factory returns an
 * action id plus a Bundle of its arguments, and the doctors action has no arguments. The argument
 * classes are private, so callers only ever see NavDirections.
 */
package com.fenroro.connect.ui.main.home

import android.os.Bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.fenroro.connect.R

class HomeFragmentDirections private constructor() {
  private data class ActionNavigationHomeServices(val categoryId: Int = 0) : NavDirections {
    override fun getActionId(): Int = R.id.action_navigation_home_services

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The key name must match what the destination reads, and categoryId defaults to 0.
      result.putInt("category_id", this.categoryId)
      return result
    }
  }

  private data class ActionNavigationHomeToMe(val navTo: String? = null, val messageId: Int = 0) :
      NavDirections {
    override fun getActionId(): Int = R.id.action_navigation_home_to_me

    override fun getArguments(): Bundle {
      val result = Bundle()
      // navTo may be null, and the Bundle then stores null under the key. messageId defaults to 0.
      result.putString("nav_to", this.navTo)
      result.putInt("message_id", this.messageId)
      return result
    }
  }

  /**
   * Same argument layout as ActionNavigationHomeToMe, but sent with the appointments action id.
   */
  private data class ActionNavigationHomeToAppointments(val navTo: String? = null, val messageId: Int = 0) :
      NavDirections {
    override fun getActionId(): Int = R.id.action_navigation_home_to_appointments

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("nav_to", this.navTo)
      result.putInt("message_id", this.messageId)
      return result
    }
  }

  companion object {
    fun actionNavigationHomeServices(categoryId: Int = 0): NavDirections =
        ActionNavigationHomeServices(categoryId)

    /**
     * This action carries no arguments, so a plain ActionOnlyNavDirections is enough.
     */
    fun actionNavigationHomeToDoctors(): NavDirections =
        ActionOnlyNavDirections(R.id.action_navigation_home_to_doctors)

    fun actionNavigationHomeToMe(navTo: String? = null, messageId: Int = 0): NavDirections =
        ActionNavigationHomeToMe(navTo, messageId)

    fun actionNavigationHomeToAppointments(navTo: String? = null, messageId: Int = 0): NavDirections
        = ActionNavigationHomeToAppointments(navTo, messageId)
  }
}
