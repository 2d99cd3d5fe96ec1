/*
 * Plays ad files full screen, starting from the ad index, window and playback position handed in
 * by a fragment. When play ends, it returns the updated values as the activity result. open packs
 * those values and a Parceler-wrapped file into the intent, and onStart unpacks them into
 * adsPlayer. While the activity is started, EventBus events drive the download and extract
 * progress overlay on the player. An EventAds.Finish event leads to backPressed, which releases
 * the player, puts the state into the result and finishes. Player setup and EventBus registration
 * happen in onStart, and both are undone in onStop.
 */
package com.mivovel.counter.board.presentation.ui.ads

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.EventAds
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.state.ProcessDownloadState
import com.mivovel.counter.board.manager.LoadFileManager
import com.mivovel.counter.board.presentation.ui.BaseActivity
import com.mivovel.counter.board.widget.AdsPlayerView

import kotlinx.android.synthetic.main.ads_full_screen.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

import timber.log.Timber

class AdsFullScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ads_full_screen)

        adsPlayer.ratioWidth = 0f
        adsPlayer.ratioHeight = 0f
        Timber.d("create ${System.currentTimeMillis()}")
    }
    override fun onStart() {
        super.onStart()
        // Because this is paired with unregister in onStop, the @Subscribe methods get events only
        // while the activity is started.
        EventBus.getDefault().register(this)

        adsPlayer.initializePlayer(lifecycleScope)

        // This runs on every onStart, so coming back from the background reapplies the values from
        // the opening intent, not the position reached before onStop. Missing extras default to
        // index 0, window 0 and position 0L.
        intent?.let {
            val index = it.getIntExtra(EXTRA_INDEX_ADS, 0)
            val currentWindow = it.getIntExtra(EXTRA_CURRENT_WINDOWS, 0)
            val playbackPosition = it.getLongExtra(EXTRA_PLAY_BACK_POSITION, 0L)
            val fileResource = it.getParcelableExtra<Parcelable>(EXTRA_FILE_RESOURCE)

            // Reverses the Parcels.wrap done in open.
            val file = Parcels.unwrap<FileResourceResponse>(fileResource)
            adsPlayer.indexCountAds = index
            adsPlayer.currentWindow = currentWindow
            adsPlayer.playbackPosition = playbackPosition

            adsPlayer.addFileAds(file)
            adsPlayer.setVolume(0.5f)
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        adsPlayer.releasePlayer()
    }

    @Subscribe
    fun observableEvenAds(eventAds: EventAds) {
        // Only Finish is acted on. Any other EventAds value is ignored.
        when(eventAds){
            is EventAds.Finish ->{
                backPressed()
            }
        }
    }

    @Subscribe
    fun observableProcessDownloadState(process: ProcessDownloadState) {
        when (process) {
            is ProcessDownloadState.BeforeDownload -> {
                // DOWNLOAD_FILE shows the loading text, and every other load type shows the
                // extract text. Both make the overlay visible.
                if (process.loadFileType == LoadFileManager.LoadFileType.DOWNLOAD_FILE) {
                    adsPlayer.setShowProcessDownloadAds(
                        getString(R.string.display_txt_loading_data),
                        true
                    )
                } else {
                    adsPlayer.setShowProcessDownloadAds(
                        getString(R.string.display_txt_extract_file),
                        true
                    )
                }
            }

            is ProcessDownloadState.Process -> {
                adsPlayer.setProcess(process.process, process.current, process.total)
            }

            is ProcessDownloadState.DownloadComplete -> {
                // Hides the overlay and clears its text.
                adsPlayer.setShowProcessDownloadAds("", false)
            }
            else -> {}
        }
    }

    /**
     * The player is released first, and the three values are then read from it and sent back under
     * the same keys open uses. This lets the caller pass them into its next open call. The result
     * is always RESULT_OK.
     */
    fun backPressed() {
        Timber.d("request code set result")
        adsPlayer.releasePlayer()
        val intent = Intent()
        intent.putExtra(EXTRA_INDEX_ADS, adsPlayer.indexCountAds)
        intent.putExtra(EXTRA_CURRENT_WINDOWS, adsPlayer.currentWindow)
        intent.putExtra(EXTRA_PLAY_BACK_POSITION, adsPlayer.playbackPosition)

        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * The system back key takes the default path, which finishes without calling setResult here.
     * The caller therefore gets RESULT_CANCELED with no data unless backPressed ran first.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Timber.d("onBackPressed")
    }

    /**
     * Both backPressed and the default back handling pass through here, so the log marks every
     * exit that goes through finish.
     */
    override fun finish() {
        super.finish()
        Timber.d("finish")
    }

    companion object {
        // The board's onActivityResult reads the result under these keys.
        const val EXTRA_INDEX_ADS = "com.mivovel.counter.board.INDEX"
        const val EXTRA_CURRENT_WINDOWS = "com.mivovel.counter.board.CURRENT_WINDOWS"
        const val EXTRA_PLAY_BACK_POSITION = "com.mivovel.counter.board.PLAY_BACK_POSITION"
        const val EXTRA_FILE_RESOURCE = "com.mivovel.counter.board.FILE_RESOURCE"

        @JvmStatic
        fun open(
            activity: Fragment?,
            index: Int,
            fileResource: FileResourceResponse,
            currentWindow: Int,
            playbackPosition: Long
        ) {

            // With a null or detached fragment there is no context, and nothing is started. The
            // caller must check request code 123 in onActivityResult. CLEAR_TOP reuses an existing
            // instance instead of stacking another.
            val intent = Intent(activity?.context ?: return, AdsFullScreenActivity::class.java)
            // These keys are the same ones onStart reads back.
            intent.putExtra(EXTRA_INDEX_ADS, index)
            intent.putExtra(EXTRA_CURRENT_WINDOWS, currentWindow)
            intent.putExtra(EXTRA_PLAY_BACK_POSITION, playbackPosition)
            intent.putExtra(EXTRA_FILE_RESOURCE, Parcels.wrap(fileResource))
            // NO_ANIMATION skips the transition, so the switch to full screen happens at once.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
            // Started through the fragment, so the result comes to that fragment's
            // onActivityResult rather than its activity's.
            activity?.startActivityForResult(intent, 123)
            Timber.d("open ${System.currentTimeMillis()}")
        }
    }
}
