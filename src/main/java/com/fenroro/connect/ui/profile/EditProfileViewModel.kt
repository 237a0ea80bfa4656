/*
 * Holds the edit-profile screen's data as LiveData the screen observes: the country list, the
 * user's contact detail, the result of saving a contact, and any error text. Countries and user
 * detail load through the shared DataRepository, while saving goes straight to an ApiService built
 * with the same data manager. Subscriptions are tracked in one CompositeDisposable, which is
 * cleared in onCleared.
 */
package com.fenroro.connect.ui.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.GenericResponse
import com.fenroro.connect.model.master.CountryResponse
import com.fenroro.connect.model.user.UpdateContactRequest
import com.fenroro.connect.model.user.UserDetail
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.network.ApiRetrofit
import com.fenroro.connect.network.ApiService
import com.fenroro.connect.network.ApiValidationUtil
import com.fenroro.connect.network.CallbackWrapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.net.URL

class EditProfileViewModel(private val dataManager: IDataManager,
                           internal var baseView: IBaseView) : ViewModel() {

    internal val repository = DataRepository.getInstance(dataManager)
    internal val disposable = CompositeDisposable()

    private val _response: MutableLiveData<GenericResponse> = MutableLiveData()
    val response: LiveData<GenericResponse>
        get() = _response

    private val _countries: MutableLiveData<List<CountryResponse.Data>> = MutableLiveData()
    private val _errorMessage: MutableLiveData<String> = MutableLiveData()
    /**
     * Left internal and mutable for code in the same module; the screen reads it through
     * userDetails.
     */
    internal val _userDetail: MutableLiveData<UserDetail> = MutableLiveData()

    val countries: LiveData<List<CountryResponse.Data>> get() = _countries
    val errorMessage: LiveData<String>
        get() = _errorMessage
    val userDetails: LiveData<UserDetail>
        get() = _userDetail

    fun fetchCountries() {
        repository.getCountries().subscribeWith(object : CallbackWrapper<List<CountryResponse.Data>>(baseView, disposable) {

            public override fun onSuccess(countries: List<CountryResponse.Data>) {
                _countries.value = countries
            }

            // An API error leaves the country list as it was and publishes its message for the
            // screen.
            public override fun onApiError(e: ApiServiceException) {
                _errorMessage.value = e.errorMessage
            }
        })
    }

    fun updateContact(request: UpdateContactRequest) {

        val url = request.imageUrl
        Log.d("ImagePath", "####url - $url")
        // Only a URL starting with "file" is read and sent inline; any other URL, or none, leaves
        // contactImage as the request already had it. The read and the encoding run on the calling
        // thread, before the request is sent.
        if (url?.startsWith("file") == true) {
            val bitmap = getProfilePicture(url)
            if (bitmap != null) {
                Log.d("Bitmap", "####Profile.Bitmap -> $bitmap")
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                // The encoded bytes get a JPEG data-URI prefix, so contactImage carries the image
                // type along with the data.
                val base64 = String.format(
                    "data:image/jpeg;base64,%s",
                    Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
                )
                request.contactImage = base64
            }
        }

        // The call runs on the IO scheduler and its result arrives on the main thread, where
        // LiveData.value may be set. A success publishes the whole GenericResponse, and a failure
        // publishes only the error message from ApiValidationUtil.
        disposable.add(
            ApiRetrofit.createService(ApiService::class.java, dataManager)
                .updateContact(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        _response.value = response
                    },
                    { throwable ->
                        val exception =
                            ApiValidationUtil.validateApiException((throwable as Exception))
                        _errorMessage.setValue(exception.errorMessage)
                    }
                )
        )

    }

    private fun getProfilePicture(url: String?): Bitmap? {
        // Any failure to open or read the URL yields null, as does a stream BitmapFactory cannot
        // decode; the caller then leaves contactImage as it was.
        return try {
            URL(url).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    fun fetchUserDetail() {

        // When online, the contact is fetched first. If that call fails with an API error, the
        // repository's getUserDetail is tried, and only if that also fails is the user logged out
        // with its message.
        if (baseView.isNetworkConnected()) {

            repository.getContact().subscribeWith(object : CallbackWrapper<UserDetail>(baseView, disposable) {
                public override fun onSuccess(userDetail: UserDetail) {
                    _userDetail.value = userDetail
                }

                public override fun onApiError(e: ApiServiceException) {
                    disposable.add(repository.getUserDetail()
                        .subscribe(
                            {
                                _userDetail.value = it
                            },
                            {
                                baseView.forceLogOut(it.message)
                            }
                        )

                    )
                }

            })

        } else {

            // no network: read the user detail from the repository
            disposable.add(repository.getUserDetail()
                .subscribe(
                    { _userDetail.value = it },
                    { baseView.forceLogOut(it.message) })
            )
        }
    }


    override fun onCleared() {
        super.onCleared()
        // clear disposes the held subscriptions but, unlike dispose, leaves the container usable;
        // the check skips the call once it has been disposed elsewhere.
        if (!disposable.isDisposed) {
            disposable.clear()
        }
    }


}
