// Stand-in for the RxPermissions library: checks runtime permissions and requests missing ones via a headless Fragment.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

class RxPermissions(private val activity: FragmentActivity) {
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        if (Build.VERSION.SDK_INT < 23 || permissions.all {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            }) Observable.just(true)
        else {
            val fm = activity.supportFragmentManager
            val fragment = fm.findFragmentByTag(TAG) as? RxPermissionsFragment
                ?: RxPermissionsFragment().also { fm.beginTransaction().add(it, TAG).commitNow() }
            // Unlike the library, which asks only for permissions not yet granted and reuses a
            // pending request for the same one, this stub asks again for all of them on each call.
            fragment.request(arrayOf(*permissions))
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}

class RxPermissionsFragment : Fragment() {
    private val pending = HashMap<Int, AsyncSubject<Boolean>>()
    private var lastCode = 0

    @Suppress("DEPRECATION")
    internal fun request(permissions: Array<String>): Observable<Boolean> {
        val code = ++lastCode
        return AsyncSubject.create<Boolean>().also {
            pending[code] = it
            requestPermissions(permissions, code)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        pending.remove(requestCode)?.run {
            onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            onComplete()
        }
    }
}
