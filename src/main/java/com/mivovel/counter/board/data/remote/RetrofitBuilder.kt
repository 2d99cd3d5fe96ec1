/*
 * Turns a base URL into a Retrofit implementation of any interface T, using the same client,
 * converters and call adapter as ApiService.
 */
package com.mivovel.counter.board.data.remote

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class RetrofitBuilder(val client: OkHttpClient) {

    /**
     * Reified T lets this inline function read T::class.java, so callers write
     * build<SomeApi>(url); Retrofit rejects a baseUrl that does not end in a slash.
     */
    inline fun <reified T> build(baseUrl: String): T {
        return Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(
                RxJava2CallAdapterFactory.create()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(T::class.java)
    }
}
