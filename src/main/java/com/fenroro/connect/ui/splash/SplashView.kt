/*
 * Defines the screen contract that SplashActivity implements and SplashViewModel holds as
 * baseView: the configured check, the progress toggle, the config success and failure callbacks,
 * and the login and home routes.
 */
package com.fenroro.connect.ui.splash

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.mvvm.IBaseView

interface SplashView : IBaseView {
    fun isAppConfigured(): Boolean
    fun progressBarVisibility(visible: Boolean)
    fun onAppConfigSuccess(appConfigDetail: AppConfigDetail)
    fun onAppConfigFailure(apiException: ApiServiceException)
    fun onAppConfigFailure(message: String)
    fun navigateToLogin()
    fun navigateToHome()
}
