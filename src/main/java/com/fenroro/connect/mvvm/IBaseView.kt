/*
 * The requests a view model makes of its screen: toasts, progress and info dialogs, and applying
 * the app configuration. Through its parent interfaces it also takes sign-out and offline notices
 * and answers the network check.
 */
package com.fenroro.connect.mvvm

import android.widget.Toast
import androidx.annotation.StringRes
import com.fenroro.connect.model.configuration.AppConfigDetail

/**
 * What a view model may ask of its screen.
 */
interface IBaseView : ICredentialCallback, INetworkManager {
    fun initAppConfiguration(configDetail: AppConfigDetail)
    fun showToast(@StringRes message: Int, duration: Int = Toast.LENGTH_SHORT)
    fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT)
    fun showProgressDialog(message: String? = null)
    fun showProgressDialog(@StringRes messageId: Int)
    fun hideProgressDialog()
    fun showInfoDialog(message: String)
}
