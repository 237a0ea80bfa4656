/*
 * Exposes the locally stored app configuration to observers through LiveData. fetchLocalAppConfig
 * subscribes to the repository's local config source and routes each result to appConfig, or a
 * fixed message to error. Subscriptions are kept in one CompositeDisposable that is disposed when
 * the ViewModel is cleared.
 */
package com.fenroro.connect.ui.clinic

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.model.configuration.AppConfigDetail
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class AboutViewModel(dataManager: IDataManager) : ViewModel() {

    private val compositeDisposable = CompositeDisposable()
    private val dataRepository: DataRepository = DataRepository.getInstance(dataManager)
    private val _error = MutableLiveData<String>()
    var error: LiveData<String> = _error
    private val _appConfig = MutableLiveData<AppConfigDetail>()
    var appConfig: LiveData<AppConfigDetail> = _appConfig

    fun fetchLocalAppConfig() {
        // Assigning LiveData.value requires these callbacks to run on the main thread; each fetch
        // adds another tracked subscription.
        compositeDisposable.add(dataRepository.getLocalAppConfig()
                .subscribe(Consumer { appConfigDetail ->
                    _appConfig.value = appConfigDetail
                },
                        Consumer { _error.value = "Something went wrong. Try again" }))
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing ends every pending subscription so no callback writes to LiveData after
        // clearing.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }
}
