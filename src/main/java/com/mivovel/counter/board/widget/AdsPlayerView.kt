/*
 * Shows a rotating playlist of downloaded ads inside a fixed-ratio frame. addFileAds picks the
 * item at indexCountAds: BANNER items appear as an image for a timed period, and ADS items play as
 * local video files through ExoPlayer. Two places advance the rotation: the player listener when a
 * video ends, and the banner coroutine when its delay runs out. Each of them bumps indexCountAds,
 * zeroes the saved position and calls addFileAds again with the stored resource. initializePlayer
 * must run first, since it supplies the coroutine scope and creates the player.
 */
package com.mivovel.counter.board.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.model.LstFile
import com.mivovel.counter.board.util.FileType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.File

class AdsPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Created by createExoPlayer and set back to null by releasePlayer and clearInstance, so every
     * use goes through a safe call.
     */
    private var mPlayer: SimpleExoPlayer? = null
    /**
     * Window and position that the next addFileAds seeks to. They are saved on pause or release so
     * playback resumes there, and zeroed whenever the rotation advances.
     */
    var playbackPosition: Long = 0
    var currentWindow: Int = 0
    private var fileResource: FileResourceResponse? = null

    var ratioWidth: Float = 16f
    var ratioHeight: Float = 9f

    /**
     * Index into lstFile of the item being shown. addFileAds wraps it back to 0 once it reaches
     * the list size.
     */
    var indexCountAds: Int = 0
    /**
     * Set only by initializePlayer. A BANNER item reaching addFileAds before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scope: LifecycleCoroutineScope
    private var jobRepeat: Job? = null
    /**
     * Volume restored on unmute. setVolume keeps it in step, and it is applied to each new player.
     */
    private var defaultValue: Float = 1f

    /**
     * Label prefix for setProcess, replaced by the title passed to setShowProcessDownloadAds.
     */
    private var messageDownload: String = ""

    private val playerListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Timber.d("playbackState [$playbackState] ,, playWhenReady[$playWhenReady]")
            when (playbackState) {
                Player.STATE_BUFFERING -> {}
                // Only reached when repeat mode is off. A single looping video never ends, so the
                // rotation stays on it.
                Player.STATE_ENDED -> {
                    indexCountAds += 1
                    currentWindow = 0
                    playbackPosition = 0

                    fileResource?.let {
                        addFileAds(it)
                    }

                }
                Player.STATE_IDLE -> {}
                Player.STATE_READY -> {}
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_ads_player, this, true)
        messageDownload = context.resources.getString(R.string.display_txt_loading_data)
    }

    // Pause Player
    fun pausePlayer() {
        mPlayer?.playWhenReady = false
        mPlayer?.playbackState
        // startPlayer does not use these saved values. The next addFileAds does, seeking to them
        // after preparing.
        playbackPosition = mPlayer?.currentPosition ?: 0
        currentWindow = mPlayer?.currentWindowIndex ?: 0
    }

    fun startPlayer(){
        mPlayer?.playWhenReady = true
        mPlayer?.playbackState
        Timber.d("startPlayer: playbackPosition[$playbackPosition] , currentWindow[$currentWindow]")
    }

    fun muteAudio(isChecked: Boolean) {
        if (isChecked) {
            mPlayer?.volume = 0f
        } else {
            mPlayer?.volume = defaultValue
        }
    }

    // set Progress Bar
    fun setProcess(progress: Int, current: Int, total: Int) {
        // A -1 in either count means there is no item count, so a percentage is shown instead. For
        // example (45, 2, 5) shows the label then (2/5), while (45, -1, -1) shows the label then
        // 45%.
        if (current != -1 && total != -1) {
            findViewById<TextView>(R.id.tvProcessDownload).text = "$messageDownload ($current/$total)"
        } else {
            findViewById<TextView>(R.id.tvProcessDownload).text = "$messageDownload $progress%"
        }
    }

    fun setShowProcessDownloadAds(title: String, isShow: Boolean) {
        // Stored even when hiding, so later setProcess calls use this title.
        messageDownload = title
        if (isShow) {
            findViewById<LinearLayout>(R.id.parentProcess).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.parentProcess).visibility = View.GONE
        }
    }

    fun initializePlayer(scope: LifecycleCoroutineScope) {
        this.scope = scope
        createExoPlayer()
    }

    private fun createExoPlayer() {
        // The null check makes repeated calls reuse the same player. playWhenReady stays false
        // until addFileAds calls startPlayer.
        if (mPlayer == null) {
            mPlayer = ExoPlayerFactory.newSimpleInstance(context,
                DefaultRenderersFactory(context), DefaultTrackSelector(), DefaultLoadControl())
            mPlayer?.volume = defaultValue
            mPlayer?.addListener(playerListener)
            mPlayer?.playWhenReady = false

            findViewById<PlayerView>(R.id.ads_Player).player = mPlayer
        }
    }

    fun addFileAds(resource: FileResourceResponse) {
        // Wraps past the end: with 3 files and index 3 it restarts at 0. An empty list also resets
        // the index and then shows nothing.
        if (indexCountAds >= resource.lstFile.size) {
            indexCountAds = 0
        }
        Timber.d("addFileAds ==> $indexCountAds of size:${resource.lstFile.size}")
        fileResource = resource

        if (resource.lstFile.isNotEmpty()) {
            val index = indexCountAds % resource.lstFile.size
            val item = resource.lstFile[index]

            // The count of each type decides the repeat mode below.
            val listBanner = resource.lstFile.filter { it.fileType == FileType.BANNER }
            val listAds = resource.lstFile.filter { it.fileType == FileType.ADS }

            // Items of any other type start neither a timer nor playback, so nothing advances the
            // rotation past them.
            when (item.fileType) {
                FileType.BANNER -> {
                    findViewById<ImageView>(R.id.bannerView).visibility = View.VISIBLE
                    // Cancel Job Repeat First if has
                    jobRepeat?.cancel()
                    // Launch Repeat again
                    jobRepeat = scope.launch {
                        // Glide loads asynchronously, so the delay below counts from the request,
                        // not from when the image appears.
                        Glide.with(context).load(item.fileSource)
                            .transition(DrawableTransitionOptions.withCrossFade(300))
                            .placeholder(android.R.color.black)
                            .centerCrop()
                            .into(findViewById<ImageView>(R.id.bannerView))

                        // delay takes milliseconds, so the banner stays about 10 seconds.
                        // Cancelling jobRepeat during this wait stops the advance.
                        delay(SHOW_IMAGE_TIMEOUT)
                        // call Again
                        indexCountAds += 1
                        currentWindow = 0
                        playbackPosition = 0

                        fileResource?.let {
                            addFileAds(it)
                        }
                    }
                }
                FileType.ADS -> {
                    // Make Sure if Exist Data Source
                    if (listAds.isNotEmpty()) {
                        // A banner timer still pending would move on in the middle of the video.
                        jobRepeat?.cancel()

                        findViewById<ImageView>(R.id.bannerView).visibility = View.GONE
                        // Create a data spec for the specified URI
                        val dataSpec = DataSpec(Uri.fromFile(File(item.pathSource)))

                        // Create an instance of FileDataSource
                        val fileDataSource = FileDataSource()

                        // Open the data source, and close it again: the player opens it itself
                        fileDataSource.open(dataSpec)
                        // open throws if the file can't be read, so a missing file makes
                        // addFileAds throw before the player is prepared.
                        fileDataSource.close()

                        // Create an instance of DataSource.Factory
                        val factory = object : DataSource.Factory {
                            override fun createDataSource(): DataSource {
                                // Every request from the player gets this same FileDataSource
                                // instance.
                                return fileDataSource
                            }
                        }

                        // create Media Source

                        val videoSource = ProgressiveMediaSource.Factory(factory).createMediaSource(dataSpec.uri)

                        // For Play Ads Again
                        if (listBanner.isEmpty() && listAds.size <= 1) {
                            // Loop only when this video is the whole playlist, for example one ADS
                            // and no BANNER. Otherwise the ended state fires and the listener
                            // moves on.
                            mPlayer?.repeatMode = Player.REPEAT_MODE_ONE
                        } else {
                            mPlayer?.repeatMode = Player.REPEAT_MODE_OFF
                        }

                        // prepare resets to the start, then the seek restores the saved window and
                        // position. These are 0/0 after an advance, or the point saved by
                        // pausePlayer or releasePlayer.
                        mPlayer?.prepare(videoSource, true, false)
                        mPlayer?.seekTo(currentWindow, playbackPosition)
                        startPlayer()
                    }
                }
            }
        }
    }

    fun setVolume(data: Float) {
        mPlayer?.volume = data
        defaultValue = data
    }

    fun releasePlayer() {
        mPlayer?.let {
            // Saved before release so a later initializePlayer plus addFileAds resumes here.
            // indexCountAds is kept as well.
            playbackPosition = it.currentPosition
            currentWindow = it.currentWindowIndex

            // Play When Ready False
            it.playWhenReady = false
            // release Player
            it.release()
        }
        mPlayer = null
        // Cancelled so no pending banner timer keeps advancing the rotation once the player is
        // gone.
        jobRepeat?.cancel()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height follows width at ratioHeight:ratioWidth, so width 1920 at 16:9 gives 1080. A zero
        // in either ratio falls back to the parent's measurement.
        if (ratioWidth != 0f && ratioHeight != 0f) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = (width * ratioHeight / ratioWidth).toInt()
            setMeasuredDimension(width, height)
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Unlike releasePlayer, it keeps the player but rewinds everything, including indexCountAds,
     * so the next addFileAds starts from the first file.
     */
    fun stop() {
        jobRepeat?.cancel()
        mPlayer?.let {
            it.playWhenReady = false
            it.stop()
            it.seekTo(0, 0)
        }

        currentWindow = 0
        playbackPosition = 0
        indexCountAds = 0
    }

    /**
     * Releases the player and leaves mPlayer null so that createExoPlayer builds a new player.
     */
    fun clearInstance(){
        // stop runs first, so the index and position are reset and the banner timer is cancelled
        // before the player is replaced.
        stop()
        mPlayer?.release()
        mPlayer = null
        createExoPlayer()
    }

    companion object {
        /**
         * Milliseconds each BANNER item stays on screen before the rotation advances.
         */
        private const val SHOW_IMAGE_TIMEOUT: Long = 10000
    }
}
