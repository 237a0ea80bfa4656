/*
 * Exposes doctor and speciality lists to the UI as LiveData and fills them from repository calls.
 * Results arrive through SingleCallbackWrapper callbacks, which are built with the view and one
 * shared CompositeDisposable. Doctors are wrapped in Resource, so observers see a loading state
 * first and then success or error. Specialities are published as a plain list: on success it has
 * an extra leading entry, and on error it is empty. The disposable is cleared when the ViewModel
 * is cleared.
 */
package com.fenroro.connect.ui.doctor.list

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.doctor.DoctorResponse
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.network.SingleCallbackWrapper
import io.reactivex.disposables.CompositeDisposable

class DoctorViewModel(
    dataManager: IDataManager,
    var baseView: IBaseView
) : ViewModel() {

    private val repository = DataRepository.getInstance(dataManager)
    private val disposable = CompositeDisposable()

    private val _doctors = MutableLiveData<Resource<List<DoctorResponse.Data>>>()
    val doctors: LiveData<Resource<List<DoctorResponse.Data>>> = _doctors

    private val _specialities = MutableLiveData<List<SpecialityResponse.Data>>()
    val specialities: LiveData<List<SpecialityResponse.Data>>
        get() = _specialities

    /**
     * A null specialityIds (the default) is passed to the repository unchanged. Setting loading
     * before subscribing lets observers show progress until a callback replaces it.
     */
    fun fetchDoctors(specialityIds: Array<Int?>? = null) {
        _doctors.value = Resource.loading()
        repository.getDoctors(specialityIds)
            .subscribe(object : SingleCallbackWrapper<List<DoctorResponse.Data>>(
                baseView, disposable
            ) {
                override fun onSuccess(response: List<DoctorResponse.Data>) {
                    _doctors.value = Resource.success(response)
                }

                override fun onApiError(error: ApiServiceException) {
                    _doctors.value = Resource.error(error)
                }
            })
    }

    fun getAllSpecialities() {
        repository.getSpecialities()
            .subscribe(object : SingleCallbackWrapper<List<SpecialityResponse.Data>>(
                baseView, disposable
            ) {
                override fun onSuccess(response: List<SpecialityResponse.Data>) {
                    // Prepend an "all" entry to the received list itself
                    (response as MutableList<SpecialityResponse.Data>).add(
                        0, SpecialityResponse.Data(null, "All Specialities", null)
                    )
                    _specialities.value = response
                }

                override fun onApiError(error: ApiServiceException) {
                    // On failure an empty list is published, without the leading entry, so
                    // observers still get a value and any earlier list is replaced.
                    _specialities.value = emptyList()
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("DocVM", "####onCleared")
        // clear disposes whatever the container holds but leaves it usable for later additions,
        // unlike dispose.
        if (!disposable.isDisposed) disposable.clear()
    }
}
