/*
 * Shows the current date and a live clock, and lets the host react to a long press on the
 * character image. The constructor inflates the layout, wires the long press and draws once. After
 * that, the date and the clock format are redrawn on each system minute tick, but only between
 * registerTickerDateTime and unregisterTickerDateTime, which the host must call in pairs.
 */
package com.mivovel.counter.board.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import android.widget.ImageView
import com.mivovel.counter.board.R
import com.mivovel.counter.board.util.LocalPreferences
import java.util.Locale
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import timber.log.Timber

class DateTimeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var onClickIconListener: (() -> Unit)? = null

    /**
     * Declared above init because invalidateView, called from init, reads it, and properties are
     * initialized in declaration order.
     */
    private val pref = LocalPreferences()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_date_time, this, true)
        // A long press, not a tap, fires the listener; returning true consumes the event so no
        // click follows.
        findViewById<ImageView>(R.id.ivCharacter).setOnLongClickListener {
           onClickIconListener?.invoke()
            return@setOnLongClickListener true
        }
        invalidateView()
    }

    /**
     * ACTION_TIME_TICK arrives once a minute, so the date text changes within a minute of
     * midnight.
     */
    private val tickReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, data: Intent?) {
            data?.apply {

                when (action) {
                    Intent.ACTION_TIME_TICK -> {
                        Timber.d("tick tock tick tock...")
                        invalidateView()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    fun registerTickerDateTime() {
        context.registerReceiver(tickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    fun unregisterTickerDateTime() {
        // Android throws IllegalArgumentException if this receiver is not currently registered.
        context.unregisterReceiver(tickReceiver)
    }

    fun invalidateView() {
        val date = LocalDate.now(ZoneId.systemDefault())

        // MEDIUM gives an abbreviated month, in the default locale unless the stored language code
        // is "zh-tw".
        var format = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

        if (LocalPreferences().languageCode == "zh-tw") {
            format = format.withLocale(Locale.TAIWAN)
        }

        findViewById<TextView>(R.id.tvDate).text = format.format(date)

        // The !! requires a stored login; if there is none, this throws, including during
        // construction.
        when (pref.login!!.monitorType) {
            "normal", "stock", "channel" -> {
                // Both the 12-hour and 24-hour patterns get the same value, so the clock ignores
                // the device's 12/24 setting; these three monitor types also show seconds.
                findViewById<TextClock>(R.id.tvClockTime).apply {
                    format12Hour = "HH:mm:ss"
                }

                findViewById<TextClock>(R.id.tvClockTime).apply {
                    format24Hour = "HH:mm:ss"
                }

            }
            else -> {

                findViewById<TextClock>(R.id.tvClockTime).apply {
                    format12Hour = "HH:mm"
                }

                findViewById<TextClock>(R.id.tvClockTime).apply {
                    format24Hour = "HH:mm"
                }

            }
        }

    }

    fun setVersionName(charSequence: CharSequence) {
        findViewById<TextView>(R.id.tvVersion).text = charSequence
    }


}
