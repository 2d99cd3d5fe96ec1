package com.mivovel.counter.board.data.di

import com.mivovel.counter.board.BuildConfig
import com.mivovel.counter.board.data.remote.ApiService
import com.mivovel.counter.board.data.remote.RetrofitBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.dsl.module
import java.util.concurrent.TimeUnit

val networkModule = module {
    single {
        val logging = HttpLoggingInterceptor()
        // Debug builds log headers and full bodies of every request and response; release builds
        // log nothing, as those hold tokens.
        logging.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // Connects and reads each wait up to 60 seconds before failing.
        OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    // single shares one client and builder app-wide; factory builds a new ApiService on each
    // get().
    single { RetrofitBuilder(get()) }
    factory { ApiService(get()) }
}
