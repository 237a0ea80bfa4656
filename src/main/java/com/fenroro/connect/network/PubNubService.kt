/*
 * Retrofit interface of the call service. The token comes back as plain text, which needs
 * ApiRetrofit's scalar client. The ICE server reply is JSON for the Gson client, and apiToken is
 * sent as its Authorization header.
 */
package com.fenroro.connect.network

import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * The token and TURN/STUN service of the video calls, relative to BuildConfig.PUBNUB_SERVICE_URL.
 */
interface PubNubService {
    @GET("token")
    fun fetchPubNubToken(): Single<String>

    @GET("ice-servers")
    fun fetchPubNubIceServer(@Header("Authorization") apiToken: String): Single<IceServerModel>

    /**
     * Any field missing from the JSON stays null.
     */
    data class IceServerModel(
        @SerializedName("username") val username: String?,
        @SerializedName("credential") val credential: String?,
        @SerializedName("urls") val urls: List<String>?
    )
}
