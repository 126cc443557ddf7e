/*
 * Retrofit endpoint that fetches an integer from a URL given per call.
 */
package com.priratix.priratix.networking

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface WebserviceInterface {
    @GET
    fun getCode(@Url url: String): Call<Int>
}
