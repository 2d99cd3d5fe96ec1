/*
 * Initializes process-wide libraries once, when the application starts: Hawk key-value storage,
 * ThreeTen time-zone data, the Koin dependency graph built from the network, repository and app
 * modules, a global RxJava error handler, and Restring with ViewPump for replaceable UI strings.
 */
package com.mivovel.counter.board

import com.jakewharton.threetenabp.AndroidThreeTen
import com.orhanobut.hawk.Hawk
import com.mivovel.counter.board.data.di.networkModule
import com.mivovel.counter.board.data.di.repoModule
import com.mivovel.counter.board.presentation.di.appModule
import com.mivovel.counter.board.util.AppLocaleLocaleProvider
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.reword.RewordInterceptor
import dev.b3nedikt.viewpump.ViewPump
import androidx.multidex.MultiDexApplication
import io.reactivex.plugins.RxJavaPlugins
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class AppCounterBoard : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        // Hawk must be built before any code reads from it or writes to it.
        Hawk.init(this).build()
        AndroidThreeTen.init(this)

        // Start Koin
        startKoin {
            androidContext(this@AppCounterBoard)
            modules(
                listOf(
                    networkModule,
                    repoModule,
                    appModule
                )
            )
        }
        // RxJava errors that reach no subscriber end up here and are only logged.
        RxJavaPlugins.setErrorHandler { throwable ->
            Timber.e(throwable)
        }
        restring()

    }

    /**
     * Sets up Restring with the app's locale provider and the reword interceptor.
     */
    private fun restring() {
        Restring.init(this)
        Restring.setLocaleProvider(AppLocaleLocaleProvider)
        ViewPump.init(RewordInterceptor)
    }


}
