/*
 * Shows a title and an online or offline indicator that follows internet connectivity. The
 * indicator starts offline. Between observableNetwork and disposableNetwork, each connectivity
 * result is checked on an IO thread and applied on the main thread.
 */
package com.mivovel.counter.board.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.mivovel.counter.board.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class StatusBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Holds the connectivity subscription so disposableNetwork can stop it.
     */
    private var disposable: Disposable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_status_bar, this, true)
        gravity = Gravity.CENTER_VERTICAL
        setStatus(false)
    }

    fun observableNetwork() {
        // Errors are only logged, and the indicator keeps its last state.
        disposable =
            ReactiveNetwork.observeInternetConnectivity().subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe({ isConnected ->
                setStatus(isConnected)
            }
            ) { err ->
                Timber.e(err)
            }
    }

    fun disposableNetwork() {
        disposable?.dispose()
    }

    fun setTitleStatusBar(charSequence: CharSequence) {
        findViewById<TextView>(R.id.tvTitleStatusBar).text = charSequence
    }

    fun setStatus(isOnline: Boolean) {
        // True selects the online shape, false the offline one.
        findViewById<ImageView>(R.id.ivStatusBar).setImageResource(if (isOnline) R.drawable.shape_online else R.drawable.shape_off_online)
    }


}
