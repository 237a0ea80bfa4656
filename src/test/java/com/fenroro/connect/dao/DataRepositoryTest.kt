/*
 * Exercises DataRepository against the API server. It covers stored configuration and member data,
 * mapped and sorted lists, how failures reach the view, a call's ICE servers, and the device id
 * fallback. Before each test, RxAndroid's main-thread scheduler is replaced with trampoline, so
 * work scheduled on it runs at once on the subscribing thread. The device also gets an Android id
 * before the server starts. After each test the server stops and the plugins reset, so later test
 * classes get the normal main scheduler.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.giveDeviceAnId
import com.fenroro.connect.signInSeedMember
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import com.fenroro.connect.R
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.extension.getUuid
import com.fenroro.connect.model.user.UserDetail
import com.fenroro.connect.mvvm.ICredentialCallback
import com.fenroro.connect.network.CallbackWrapper
import com.fenroro.stubs.api.ApiServer
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DataRepositoryTest {
    private lateinit var server: ApiServer
    private val app = RuntimeEnvironment.getApplication()
    private val dataManager = DataManager.getInstance(app)
    private val repository = DataRepository.getInstance(dataManager)
    /**
     * This is the CDN path of the API server on port 18080. The remote config's logo URL is
     * expected to start with it.
     */
    private val cdn = "http://localhost:18080/cdn/"

    @Before
    fun startServer() {
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        giveDeviceAnId(app)
        server = ApiServer.start()
    }

    @After
    fun stopServer() {
        server.stop()
        RxAndroidPlugins.reset()
    }

    private fun login() = signInSeedMember(app)

    @Test
    fun configurationAndMemberAreStoredLocally() {
        // Fetching the remote config also stores it. Afterwards the primary colour is in shared
        // preferences, and the local config has the same name.
        val config = repository.getRemoteAppConfig().blockingFirst()
        assertTrue(config.logo!!.startsWith(cdn))
        assertEquals(Color.parseColor("#0B6E8A"), dataManager.sharedPreferenceManager.primaryColor)
        assertEquals(config.name, repository.getLocalAppConfig().blockingGet().name)

        val token = login().data!!.token
        with(dataManager.sharedPreferenceManager) {
            assertEquals(token, this.token)
            assertTrue(isUserLoggedIn)
            assertEquals("contact_1", pnUsername)
        }
        assertEquals("Sara", repository.getUserDetail().blockingGet().firstName)

        val member = MutableLiveData<UserDetail>()
        val dmc = repository.getDMCAppointments(member).blockingFirst()
        // The member arrives in the LiveData through the main looper, so the looper is idled
        // before value is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PG-004512", member.value!!.patientNumber)
        assertEquals(4, dmc.size)
    }

    @Test
    fun listsAreMappedFilteredAndSorted() {
        login()
        val sections = repository.getHomeApiRx().blockingFirst()
        // Home sections come in a fixed order: offers, service categories, specialities.
        assertEquals(listOf(R.id.special_offers, R.id.service_categories, R.id.speciality_section), sections.map { it.sectionId })
        assertTrue(sections.all { section -> section.list.isNotEmpty() })

        // Passing speciality id 3 filters the doctors, and null returns them all, so the full list
        // must be longer. getSpecialityDoctors(3) must give the same ids in the same order.
        val dentists = repository.getDoctors(arrayOf(3)).blockingGet()
        assertTrue(dentists.isNotEmpty() && dentists.all { doctor -> doctor.specialities!!.any { it.id == 3 } })
        assertTrue(repository.getDoctors(null).blockingGet().size > dentists.size)
        assertEquals(dentists.map { it.id }, repository.getSpecialityDoctors(3).blockingGet().map { it.id })

        val points = repository.getPointSectionTransactions().blockingFirst()
        assertEquals(app.getString(R.string.title_point_transaction), points.section[0].title)
        // The first section header counts every transaction in the list.
        assertEquals(points.list.size, points.section[0].count)
        assertEquals("-20.0", points.list.single { it.viewType == 2 }.points)
        val shown = SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.getDefault())
        // createdAt is in display form, such as "05 March 2024 02:30 PM". Parsing it back shows
        // that the list runs from newest to oldest.
        val times = points.list.map { shown.parse(it.createdAt!!)!!.time }
        assertEquals(times.sortedDescending(), times)
    }

    @Test
    fun failuresReachTheView() {
        val calls = mutableListOf<String>()
        val view = object : ICredentialCallback {
            override fun forceLogOut(message: String?) { calls += "logOut: $message" }
            override fun offlineMode(message: String?) { calls += "offline" }
        }
        val errors = mutableListOf<ApiServiceException>()
        // Each call subscribes blockingly through CallbackWrapper, with or without a view. API
        // errors are collected in errors.
        fun contact(view: ICredentialCallback?) = repository.getContact().blockingSubscribe(
            object : CallbackWrapper<UserDetail>(view, CompositeDisposable()) {
                override fun onSuccess(t: UserDetail) {}
                override fun onApiError(t: ApiServiceException) { errors += t }
            })

        // The server refuses this token, so the wrapper calls forceLogOut with the session-expired
        // message.
        dataManager.sharedPreferenceManager.token = "expired"
        contact(view)
        assertEquals(listOf("logOut: Session expired. Please login again."), calls)

        // With no active network, a call with a view goes to offlineMode. With a null view the
        // failure reaches onApiError as a 503. single() also shows that the earlier calls never
        // reached it.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        contact(view)
        assertEquals("offline", calls.last())
        contact(null)
        assertEquals(503, errors.single().statusCode)
    }

    @Test
    fun everyIceServerOfACallCarriesTheCredentials() {
        val servers = repository.fetchPubNubToken().blockingGet()
        assertEquals(3, servers.size)
        // The call gets three ICE servers, all with the same non-empty username and the same
        // password.
        assertTrue(servers.all { !it.username.isNullOrEmpty() && it.username == servers[0].username && it.password == servers[0].password })
    }

    @Test
    fun aDeviceWithoutAnAndroidIdKeepsAnIdOfItsOwn() {
        // With ANDROID_ID null, getUuid still gives a non-empty id and returns the same one on the
        // next call.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        val id = app.getUuid()!!
        assertTrue(id.isNotEmpty())
        assertEquals(id, app.getUuid())
    }
}
