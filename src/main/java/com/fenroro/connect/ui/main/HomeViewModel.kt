/*
 * Keeps the home screen's remote data for one view and republishes each repository result as
 * LiveData. Each fetch method subscribes to a repository call, and its callback writes the result
 * into the matching private holder. All fetches except the two user-detail ones first publish
 * Resource.loading, so observers can show progress before the result. fetchUserDetail and
 * fetchRemoteContactDetail both write the same user holder, so whichever completes last wins. The
 * selected specialities and serviceMap are plain fields that callers read and write directly, and
 * nothing observes them.
 */
package com.fenroro.connect.ui.main

import android.util.SparseArray

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.service.ServiceCategory
import com.fenroro.connect.model.service.ServiceResponse
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.model.user.UserDetail
import com.fenroro.connect.mvvm.BaseViewModel
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.network.CallbackWrapper
import com.fenroro.connect.network.SingleCallbackWrapper
import com.fenroro.connect.ui.main.home.HomeSection

import io.reactivex.disposables.Disposable

import java.util.ArrayList

/**
 * Exposes user detail, home sections, service categories and specialities as read-only LiveData,
 * each write going through a private MutableLiveData. Every request subscribes through a wrapper
 * that adds its disposable to compositeDisposable.
 */
class HomeViewModel(dataManager: IDataManager, var baseView: IBaseView) : BaseViewModel() {
	/**
	 * Every fetch below goes through this repository, which is built from the dataManager passed
	 * to the constructor.
	 */
	private val repository : DataRepository = DataRepository.getInstance(dataManager)
	private val _specialities = MutableLiveData<Resource<List<SpecialityResponse.Data>>>()
	val specialities : LiveData<Resource<List<SpecialityResponse.Data>>>
		get() = _specialities
	private val _userDetail = MutableLiveData<UserDetail>()
	val userDetail : LiveData<UserDetail>
		get() = _userDetail

	private val _homeSections = MutableLiveData<Resource<List<HomeSection<*>>>>()
	val homeSections : LiveData<Resource<List<HomeSection<*>>>>
		get() = _homeSections

	private val _serviceCategories = MutableLiveData<Resource<List<ServiceCategory>>>()
	val serviceCategories : LiveData<Resource<List<ServiceCategory>>>
		get() = _serviceCategories

	/**
	 * The setter stores the caller's list reference, not a copy, so later edits the caller makes
	 * to that list show up here too.
	 */
	private var selectedSpecialities : MutableList<SpecialityResponse.Data> = ArrayList()
	fun getSelectedSpecialities() = selectedSpecialities
	fun setSelectedSpecialities(list: MutableList<SpecialityResponse.Data>) { selectedSpecialities = list }
	/**
	 * Nothing in this class writes this map. Callers fill and read it by integer key.
	 */
	val serviceMap = SparseArray<List<ServiceResponse.Data>>()

	fun fetchUserDetail() {
		repository.getUserDetail().subscribe(object : SingleCallbackWrapper<UserDetail>(baseView, compositeDisposable) {
			override fun onSuccess(t: UserDetail) {
				_userDetail.value = t
			}

			// A failure here ends the session through baseView instead of publishing an error, so
			// userDetail keeps its previous value.
			override fun onApiError(t: ApiServiceException) {
				baseView.forceLogOut(t.message)
			}
		})
	}

	fun fetchRemoteContactDetail() {
		repository.getContact().subscribe(object : CallbackWrapper<UserDetail>(baseView, compositeDisposable) {
			override fun onSuccess(t: UserDetail) {
				// Writes the same holder as fetchUserDetail. API errors below are swallowed, so a
				// failed contact fetch leaves the current detail in place.
				_userDetail.value = t
			}

			override fun onApiError(t: ApiServiceException) {
			}
		})
	}

	fun fetchHomeScreenApi() {
		// setValue must run on the main thread, so this call and the callbacks below need the
		// repository's streams to deliver there.
		_homeSections.value = Resource.loading()
		repository.getHomeApiRx()
		.subscribe(object : CallbackWrapper<List<HomeSection<*>>>(baseView, compositeDisposable){
			override fun onSuccess(t: List<HomeSection<*>>) {
				_homeSections.value = Resource.success(t)
			}

			override fun onApiError(t: ApiServiceException) {
				_homeSections.value = Resource.error(t)
			}
		})
	}

	fun registerDevice() {
		// Both callbacks are empty, so neither the success nor the failure of the registration
		// reaches the view.
		repository.registerNotificationUser({}, {})
	}

	fun fetchServiceCategories() {
		_serviceCategories.value = Resource.loading()
		repository.getServiceCategories()
				.subscribe(object : SingleCallbackWrapper<List<ServiceCategory>>(baseView, compositeDisposable){
					override fun onSuccess(t: List<ServiceCategory>) {
						_serviceCategories.value = Resource.success(t)
					}

					override fun onApiError(t: ApiServiceException) {
						_serviceCategories.value = Resource.error(t)
					}
				})
	}

	fun fetchSpecialities() {
		_specialities.value = Resource.loading()
		repository.getSpecialities().subscribe(object : SingleCallbackWrapper<List<SpecialityResponse.Data>>(baseView, compositeDisposable){
			override fun onSuccess(t: List<SpecialityResponse.Data>) {
				_specialities.value = Resource.success(t)
			}

			override fun onApiError(t: ApiServiceException) {
				_specialities.value = Resource.error(t)
			}
		})
	}

	/**
	 * Lets callers add their own subscriptions to the same compositeDisposable that the request
	 * wrappers above use.
	 */
	fun addComposable(disposable: Disposable) {
		compositeDisposable.add(disposable)
	}

}
