/*
 * Holds one Retrofit client for the app and sends the asynchronous code request through it.
 * initialize must run first, as CLCApplication does, because the lateinit fields are unset until
 * then and getCode would throw. initialize builds an OkHttp client with one-minute timeouts and a
 * Gson converter, then reads the base URL from resources. getCode appends a fixed path to that
 * base and reports the result to an optional callback.
 */
package com.priratix.priratix.networking

import android.content.Context
import com.priratix.priratix.R
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object WebserviceManager {

    //---------------------------------------------------------------------------------
    // Properties
    //---------------------------------------------------------------------------------

    private lateinit var mRetrofit: Retrofit
    private lateinit var mWebServiceInterface: WebserviceInterface
    private lateinit var baseURL: String


    //---------------------------------------------------------------------------------
    // Initialize
    //---------------------------------------------------------------------------------

    fun initialize(context: Context?) {
        val httpClient = OkHttpClient().newBuilder()
        httpClient.readTimeout(1, TimeUnit.MINUTES)
        httpClient.connectTimeout(1, TimeUnit.MINUTES)

        val gson = GsonConverterFactory.create()
        val client = httpClient.build()

        // A null context makes the !! throw, so callers must pass one; Retrofit also rejects a
        // base URL that lacks a trailing slash.
        baseURL = context?.getString(R.string.base_url)!!
        mRetrofit = Retrofit.Builder()
            .baseUrl(baseURL)
            .client(client)
            .addConverterFactory(gson)
            .build()

        mWebServiceInterface = mRetrofit.create(WebserviceInterface::class.java)
    }

    //---------------------------------------------------------------------------------
    // Calls
    //---------------------------------------------------------------------------------

    fun getCode(callback: ((code: Int?, success: Boolean) -> Unit)?) {
        mWebServiceInterface.getCode(baseURL + "app/v1/clc").enqueue(object: Callback<Int> {
            override fun onFailure(call: Call<Int>, t: Throwable) {
                callback?.invoke(null, false)
            }

            // Only a 2xx response reports success, and its Gson-converted body may still be null.
            // Other statuses and transport failures both give (null, false).
            override fun onResponse(call: Call<Int>, response: Response<Int>?) {
                if (response != null && response.isSuccessful)
                    callback?.invoke(response.body(), true)
                else
                    callback?.invoke(null, false)
            }
        })
    }
}
