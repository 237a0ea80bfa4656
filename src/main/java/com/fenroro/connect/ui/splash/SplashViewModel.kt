/*
 * Fetches the app configuration from the repository, either stored or remote, and publishes each
 * successful result through appConfig for SplashActivity to observe. Errors bypass the LiveData
 * and go straight to baseView.onAppConfigFailure. Every subscription is added to one
 * CompositeDisposable, which onCleared disposes.
 */
package com.fenroro.connect.ui.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.network.ApiValidationUtil

import io.reactivex.disposables.CompositeDisposable

/**
 * baseView is a var so a recreated activity can replace the one the ViewModel was built with.
 */
class SplashViewModel(dataManager: IDataManager, var baseView: SplashView) : ViewModel() {

    private val compositeDisposable = CompositeDisposable()
    private var dataRepository: DataRepository =
        DataRepository.getInstance(dataManager)

    private val _error: MutableLiveData<String> = MutableLiveData()
    var error: LiveData<String> = _error

    private val _appConfig: MutableLiveData<AppConfigDetail> = MutableLiveData()
    var appConfig: LiveData<AppConfigDetail> = _appConfig

    fun fetchLocalAppConfig() {
        compositeDisposable.add(
                dataRepository.getLocalAppConfig()
                        .subscribe(
                                {
                                    // setValue requires the main thread, so the repository stream
                                    // has to deliver there.
                                    _appConfig.value = it
                                },
                                {
                                    // The fixed code 500 keeps local failures out of the 503
                                    // offline branch. This fetch runs only when already
                                    // configured, so the activity routes straight to home or
                                    // login.
                                    baseView.onAppConfigFailure(
                                            ApiServiceException("Something went wrong. Try again", 500)
                                    )
                                })
        )
    }

    fun fetchRemoteAppConfig() {
        compositeDisposable.add(
                dataRepository.getRemoteAppConfig()
                        .subscribe(
                                {
                                    _appConfig.value = it
                                },
                                {
                                    // The error becomes an ApiServiceException whose statusCode
                                    // picks the activity's branch; for example, 503 shows offline
                                    // mode.
                                    baseView.onAppConfigFailure(
                                            ApiValidationUtil.validateApiException(it as java.lang.Exception)
                                    )
                                })
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing stops callbacks into baseView once the ViewModel is cleared. Across
        // configuration changes the new activity replaces baseView.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }
}
