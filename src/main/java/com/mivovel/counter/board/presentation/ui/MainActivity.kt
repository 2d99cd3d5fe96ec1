/*
 * Chooses which queue display fragment to show from the stored login's monitor type and channel
 * count, and places it in the single content container. It also makes the back key need two
 * presses within two seconds before the activity closes. onCreate picks the fragment once for each
 * creation. onBackPressed shares one flag with a coroutine that sets the flag and clears it again
 * after a delay.
 */
package com.mivovel.counter.board.presentation.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.mivovel.counter.board.R
import com.mivovel.counter.board.presentation.ui.display.Multi.MultiDisplayBoardFragment
import com.mivovel.counter.board.presentation.ui.display.single.SingleQueueDisplayFragment
import com.mivovel.counter.board.presentation.ui.display.singleAudio.SingleAudioQueueDisplayFragment
import com.mivovel.counter.board.presentation.ui.display.standard.DisplayBoardFragment

import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT14
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

class MainActivity : BaseActivity() {

    /**
     * Set true by the first back press and cleared two seconds later. A back press reaches the
     * default handling only while this flag is true.
     */
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Timber.tag("lifecycle").d("activity create")

        // login!! throws if no login is stored, so this activity must not be opened before one
        // exists. The selection runs on every create, including recreation, and replace swaps out
        // any fragment already in contentContainer. Each "_curve" type routes the same as its base
        // type, and "ads" or any unknown type gets the standard board.
        when (localPref.login!!.monitorType) {
            "normal" -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, DisplayBoardFragment.newInstance()).commit()
            "normal_curve" -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, DisplayBoardFragment.newInstance()).commit()
            "channel" -> when(localPref.login!!.amountChannel){
                // Only an amountChannel equal to DISPLAY_SHOW_ITEM_COUNT14 gets the multi board.
                // Any other count falls to the single audio display.
                DISPLAY_SHOW_ITEM_COUNT14 -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, MultiDisplayBoardFragment.newInstance()).commit()
                else -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, SingleAudioQueueDisplayFragment.newInstance()).commit()
            }
            "channel_curve" -> when(localPref.login!!.amountChannel){
                DISPLAY_SHOW_ITEM_COUNT14 -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, MultiDisplayBoardFragment.newInstance()).commit()
                else -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, SingleAudioQueueDisplayFragment.newInstance()).commit()
            }
            "stock" -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, SingleQueueDisplayFragment.newInstance()).commit()
            "stock_curve" -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, SingleQueueDisplayFragment.newInstance()).commit()
            "ads" -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, DisplayBoardFragment.newInstance()).commit()
            else -> supportFragmentManager.beginTransaction().replace(R.id.contentContainer, DisplayBoardFragment.newInstance()).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        Timber.tag("lifecycle").d("activity destroy")
    }

    /**
     * Trace: a first press at t=0 sets the flag and shows the toast. A second press before 2000 ms
     * passes to super and leaves. If no second press comes by then, the flag resets and the next
     * press starts the cycle again.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        } else {
            lifecycleScope.launch {
                doubleBackToExitPressedOnce = true
                Toast.makeText(
                    this@MainActivity,
                    R.string.txt_please_click_back_again_to_exit,
                    Toast.LENGTH_SHORT
                ).show()
                // delay suspends and does not block the UI thread. Because the coroutine runs in
                // lifecycleScope, it is cancelled if the activity is destroyed first, and the
                // reset is then skipped.
                delay(2000)
                doubleBackToExitPressedOnce = false
            }
        }
    }

    companion object {
        @JvmStatic
        fun open(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }
}
