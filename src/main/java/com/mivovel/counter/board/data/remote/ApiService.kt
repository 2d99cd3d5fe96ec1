/*
 * Builds the ServiceApi client lazily on first access to api, pointing at a fixed base URL and
 * reusing the OkHttpClient held by the injected RetrofitBuilder.
 */
package com.mivovel.counter.board.data.remote

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiService(private val retrofitBuilder: RetrofitBuilder) {
    private var baseUrl = "https://api.board-service.example/"

    val api: ServiceApi by lazy {
        Retrofit.Builder()
            .client(retrofitBuilder.client)
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(
                RxJava2CallAdapterFactory.create()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServiceApi::class.java)
    }
}
