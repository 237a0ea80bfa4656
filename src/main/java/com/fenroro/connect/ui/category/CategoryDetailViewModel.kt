/*
 * Loads one service category's detail and publishes its state through LiveData.
 * fetchCategoryDetail first sets loading, then subscribes to the repository's Single through a
 * SingleCallbackWrapper that is handed the view model's CompositeDisposable and the view.
 * onCleared disposes that container when the view model is destroyed. The extension property at
 * the end supplies a factory that builds this view model with the activity as its view.
 */
package com.fenroro.connect.ui.category

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.category.CategoryDetailResponse
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.network.SingleCallbackWrapper
import androidx.lifecycle.ViewModelProvider
import com.fenroro.connect.helper.VMFactory
import io.reactivex.disposables.CompositeDisposable

class CategoryDetailViewModel constructor(
        dataManager: IDataManager,
        var baseView: IBaseView) : ViewModel() {

    private val disposable: CompositeDisposable = CompositeDisposable()

    private val repository = DataRepository.getInstance(dataManager)

    private val _categoryDetail = MutableLiveData<Resource<CategoryDetailResponse.Data>>()
    val categoryDetail: LiveData<Resource<CategoryDetailResponse.Data>> = _categoryDetail

    fun fetchCategoryDetail(id: Int) {
        // LiveData's value setter must run on the main thread, so this method must be called from
        // it; each call sets loading again and starts another request.
        _categoryDetail.value = Resource.loading()
        repository
                .getServiceCategoryDetail(id)
                .subscribe(object : SingleCallbackWrapper<CategoryDetailResponse.Data>(
                        baseView, disposable) {
                    override fun onSuccess(t: CategoryDetailResponse.Data) {
                        // Both callbacks set the value directly, so the Single must deliver its
                        // result on the main thread.
                        _categoryDetail.value = Resource.success(t)
                    }

                    override fun onApiError(t: ApiServiceException) {
                        _categoryDetail.value = Resource.error(t)
                    }
                })
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("ServiceDetailVM", "####onCleared")
        // Disposing the container ends any subscriptions added to it, and RxJava disposes anything
        // added to it later right away.
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

}

/**
 * Builds the screen's view model with the screen's data manager, the screen being its view.
 */
val CategoryDetailActivity.viewModelFactory: ViewModelProvider.Factory
    get() = VMFactory.viewModelFactory { CategoryDetailViewModel(dataManager, this) }
