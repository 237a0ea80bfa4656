/*
 * Sends a feedback request through an RxJava chain and reports the outcome as LiveData for the
 * activity. Each call builds an ApiService from the data manager, runs the request on the io
 * scheduler, and hands the success value to response or the failure's message to errorMessage. All
 * subscriptions share one CompositeDisposable, which is cleared with the view model.
 */
package com.fenroro.connect.ui.feedback

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.model.feedback.FeedbackRequest
import com.fenroro.connect.model.feedback.FeedbackResponse
import com.fenroro.connect.network.ApiRetrofit
import com.fenroro.connect.network.ApiService
import com.fenroro.connect.network.ApiValidationUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class FeedbackViewModel(private val dataManager: IDataManager) : ViewModel() {

    private val disposable = CompositeDisposable()

    private val _response = MutableLiveData<FeedbackResponse>()
    private val _errorMessage = MutableLiveData<String>()

    val response: LiveData<FeedbackResponse> get() = _response

    val errorMessage: LiveData<String> get() = _errorMessage

    fun sendFeedback(request: FeedbackRequest) {
        val apiService = ApiRetrofit.createService(ApiService::class.java, dataManager)
        disposable.add(
            apiService.sendFeedback(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res ->
                    _response.value = res
                }, { e ->
                    val exception = ApiValidationUtil.validateApiException(e as Exception)
                    // Assigning value directly works here because observeOn delivers this callback
                    // on the main thread.
                    _errorMessage.value = exception.errorMessage
                })
        )
    }

    override fun onCleared() {
        super.onCleared()
        if(!disposable.isDisposed) {
            // clear disposes any request still running while leaving the container open for later
            // additions.
            disposable.clear()
        }
    }

}
