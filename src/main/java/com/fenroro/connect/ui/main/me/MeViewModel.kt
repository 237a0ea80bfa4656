/*
 * Holds the Me screen's user detail and contact detail as LiveData, loading each from a
 * DataRepository built on the given data manager. Subscriptions are kept in one
 * CompositeDisposable, which is disposed when the ViewModel is cleared.
 */
package com.fenroro.connect.ui.main.me

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.user.UserDetail
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.network.CallbackWrapper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class MeViewModel constructor(dataManager: IDataManager, var baseView: IBaseView) :
    ViewModel() {
    private val repository: DataRepository = DataRepository.getInstance(dataManager)
    private val disposable = CompositeDisposable()

    private val _userDetail = MutableLiveData<UserDetail>()
    /**
     * Refers to the same object as _userDetail, so values set in fetchUserDetail appear here.
     */
    val userDetails: MutableLiveData<UserDetail> = _userDetail

    private val _contactDetail = MutableLiveData<UserDetail>()
    val contactDetails: MutableLiveData<UserDetail> = _contactDetail

    /**
     * A failed user-detail load is treated as a reason to force a logout, and the error's message
     * is passed to the view.
     */
    fun fetchUserDetail() {
        val callback: Disposable =
            repository.getUserDetail().subscribe(Consumer {
                _userDetail.value = it
            }, Consumer {
                baseView.forceLogOut(it.message)
            })
        // The subscription is added to the composite so that onCleared can cancel it.
        disposable.add(callback)
    }

    /**
     * The subscriber is a CallbackWrapper that is given baseView and the composite. An API error
     * is ignored here, which leaves contactDetails unchanged.
     */
    fun fetchContactDetail() {
        repository.getContact()
            .subscribe(object : CallbackWrapper<UserDetail>(baseView, disposable) {
                override fun onSuccess(t: UserDetail) {
                    _contactDetail.value = t
                }

                override fun onApiError(t: ApiServiceException) {
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("MeVM", "####onCleared")
        // This check skips disposing a composite that is already disposed.
        if (!disposable.isDisposed)
            disposable.dispose()
    }
}
