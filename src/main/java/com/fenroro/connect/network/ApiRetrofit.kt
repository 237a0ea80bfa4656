package com.fenroro.connect.network

import com.fenroro.connect.BuildConfig
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.IOException

/**
 * Builds the Retrofit services of the clinic's API, the DMC service and the call service.
 */
object ApiRetrofit {

    /**
     * Each call carries the member's token (when signed in), the app's language and the device id;
     * without a network the call fails at once as offline.
     */
    fun <S> createService(serviceClass: Class<S>, dataManager: IDataManager): S {
        // The lambda reads the token, language and device id on every request. A token saved after
        // this service was built is therefore still sent.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            if (!dataManager.isNetworkConnected()) throw NoNetworkException()
            // header() replaces any value already set rather than adding a second one.
            val request = chain.request().newBuilder()
                .header("Accept-Language", dataManager.defaultLanguage)
                .header("Device-Id", dataManager.appUniqueId)
            try {
                request.header("Authorization", "Bearer ${dataManager.sharedPreferenceManager.token}")
            } catch (e: ApiServiceException) {
                // Not signed in yet: app-config and login go without a token.
            }
            // When no token can be read, the request goes out without an Authorization header.
            chain.proceed(request.build())
        }.build()
        return build(BuildConfig.API_BASE_URL, client, GsonConverterFactory.create()).create(serviceClass)
    }

    /**
     * Retrofit rejects a base URL without a trailing slash, so "a/b" becomes "a/b/". This client
     * has no interceptor, so these calls carry no token, language or device id.
     */
    fun <S> createDMCService(serviceClass: Class<S>, baseUrl: String): S =
        build(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/", OkHttpClient(), GsonConverterFactory.create())
            .create(serviceClass)

    /**
     * The scalars converter hands the body back as a plain String, which fetchPubNubToken needs.
     */
    fun createPubNubScalarService(): PubNubService =
        build(BuildConfig.PUBNUB_SERVICE_URL, OkHttpClient(), ScalarsConverterFactory.create())
            .create(PubNubService::class.java)

    /**
     * configure runs on the builder before build(), so anything it adds applies to every call.
     */
    fun createPubNubJsonService(configure: (OkHttpClient.Builder) -> Unit): PubNubService =
        build(
            BuildConfig.PUBNUB_SERVICE_URL,
            OkHttpClient.Builder().also(configure).build(),
            GsonConverterFactory.create()
        ).create(PubNubService::class.java)

    private fun build(baseUrl: String, client: OkHttpClient, converter: retrofit2.Converter.Factory) =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(converter)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    /**
     * Being an IOException, validateApiException maps it to status 503.
     */
    class NoNetworkException : IOException("No internet connection")
}
