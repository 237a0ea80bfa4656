/*
 * Turns an API token into a Single of WebRTC ICE servers: it builds a PubNub JSON service whose
 * added interceptor logs each request method, fetches the ICE server model, and expands it into
 * one IceServer per URL.
 */
package com.fenroro.connect.dao

import android.annotation.SuppressLint
import android.util.Log
import com.fenroro.connect.network.ApiRetrofit
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import org.webrtc.PeerConnection

internal object PubNubIceServerFetcher : Function<String, SingleSource<out List<PeerConnection.IceServer>>> {
    @SuppressLint("LogNotTimber")
    override fun apply(apiToken: String): SingleSource<out List<PeerConnection.IceServer>> {

        Log.d("PubNubService","####apiToken received")

        return ApiRetrofit.createPubNubJsonService {
            it.addInterceptor{ chain ->
                val request = chain.request()
                Log.d("PubNubService","#### method ${request.method}")

                // The interceptor only logs, then forwards the request unchanged.
                chain.proceed(request)
            }
        }
            .fetchPubNubIceServer(apiToken)
            .map {
                Log.d("PubNubService","####iceServerModel - ${it.username}")
                val iceServerList = mutableListOf<PeerConnection.IceServer>()
                // Every URL carries the credentials, which the TURN servers among them need
                it.urls?.forEach { url ->
                    iceServerList.add(PeerConnection.IceServer(url, it.username, it.credential))
                }
                return@map iceServerList
            }
    }
}
