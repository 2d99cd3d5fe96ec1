/*
 * Runs a queue-display board screen that shows a list of queue numbers, an ads player, date/time
 * views and a status bar, arranged according to the monitor type stored with the login. On first
 * creation, onActivityCreated arranges the views, builds the list adapter, gets the view model
 * from a Koin scope using the login token, and observes four LiveData streams: queue events,
 * socket state, ad download progress and board config. Queue calls play a sound through
 * SoundManager, whose playback callback mutes the ads player and sets the view model's isCalling
 * flag while the call sound plays. onStart and onStop start and release the same set of players,
 * tickers and network observers. onStart reads viewModel, so it relies on onActivityCreated having
 * assigned it earlier in the lifecycle.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextClock
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.mivovel.counter.board.BuildConfig
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.data.state.ProcessDownloadState
import com.mivovel.counter.board.manager.LoadFileManager
import com.mivovel.counter.board.manager.sound.SoundManager
import com.mivovel.counter.board.presentation.ui.BaseActivity
import com.mivovel.counter.board.presentation.ui.ads.AdsFullScreenActivity
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import com.mivovel.counter.board.presentation.ui.dialog.LanguageDialog
import com.mivovel.counter.board.presentation.ui.dialog.LoadingDialog
import com.mivovel.counter.board.presentation.ui.dialog.LogoutDialog
import com.mivovel.counter.board.util.AdsType
import com.mivovel.counter.board.util.Directory
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.Socket
import com.mivovel.counter.board.util.parseColor
import com.mivovel.counter.board.widget.AdsPlayerView
import com.mivovel.counter.board.widget.DateTimeView
import com.mivovel.counter.board.widget.StatusBarView
import es.dmoral.toasty.Toasty
import java.net.ProtocolException
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.getKoin
import org.koin.androidx.scope.bindScope
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import timber.log.Timber

class DisplayBoardFragment : Fragment() {
    /**
     * Assigned in onActivityCreated from the Koin scope. The playback callback, onStart and the
     * language dialog handlers all read it afterwards.
     */
    lateinit var viewModel: DisplayBoardViewModel
    /**
     * Read with !! for login throughout, so a stored login must exist before this fragment builds
     * its board. boardConfig is read here and also overwritten here by the config observer.
     */
    val pref = LocalPreferences()
    /**
     * Set true in onStart and on every CallingQueue event, and false in onStop and after an
     * AdsFullScreen event is handled. After one full-screen launch, further AdsFullScreen events
     * do nothing until another call or restart sets it again.
     */
    private var isDisplayStarted = false
    /**
     * getOrCreateScope reuses an existing scope with the id "boardScope" if there is one.
     * Otherwise it creates a new scope with the BOARD_SCOPE qualifier.
     */
    private val scope = getKoin().getOrCreateScope("boardScope", named("BOARD_SCOPE"))

    /**
     * The lazy delegate defers reading context!! until first use in onStart or on a calling event,
     * when the fragment is attached. It also defers reading playbackStateCallback, which is
     * declared below this property and so is not yet initialised when this property is declared.
     */
    private val soundManager by lazy {
        SoundManager(context!!, playbackStateCallback)
    }

    /**
     * Shown after a language is picked and dismissed when observableBoardConfig next emits, so it
     * covers the wait for the re-requested config.
     */
    val loadingDialog = LoadingDialog()

    // playback state reported by SoundManager: mute the ads while a queue is being called
    private val playbackStateCallback: (Int) -> Unit = { state ->
        when (state) {
            Player.STATE_READY -> {
                // The flag is also reset to false in onStart, because a freshly initialised sound
                // player has not yet reported STATE_ENDED.
                viewModel.isCalling = true
                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).muteAudio(true)
            }
            // Any other state, such as buffering or idle, leaves both the flag and the mute
            // unchanged. Ads therefore stay muted from READY until ENDED.
            Player.STATE_ENDED -> {
                viewModel.isCalling = false
                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).muteAudio(false)
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binds the scope to this fragment's lifecycle. It must run before getViewModel resolves
        // from the scope in onActivityCreated.
        bindScope(scope)
        // Runs once per fragment creation, before any view exists, because it only needs the
        // context.
        deleteOldUnzipFile()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout must contain every id looked up later with
        // requireView().findViewById. A missing id returns null, which then fails at the non-null
        // use.
        return inflater.inflate(R.layout.fragment_display_board, container, false)
    }

    private fun deleteOldUnzipFile(){
        // context!! holds because onCreate runs after attach. getExternalFilesDir returns null
        // when shared storage is unavailable, and !! then throws.
        val unzipDir = context!!.getExternalFilesDir(Directory.EXTRACT_FILE)!!
        // listFiles returns null if the path is not a readable directory, and the ?. call skips
        // the loop in that case.
        unzipDir.listFiles()?.forEach { file ->
            if (file.extension == AdsType.MP4) {
                Log.e("UnzipDir: ", file.name)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The whole setup runs only on first creation. When the fragment is recreated with saved
        // state, none of the views, observers or listeners below are set up.
        if (savedInstanceState == null) {
            // Applies the board config cached in preferences so labels, colours and images show
            // before the server config arrives. The observableBoardConfig observer calls this
            // again with fresh data.
            configBoard()
            // A local adapter captured by the queue observers. The initial empty item gives the
            // list a placeholder row before any queue data arrives.
            val adapter = QueueListAdapter()
            requireView().findViewById<RecyclerView>(R.id.queueList).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.queueList).adapter = adapter
            adapter.addEmptyItem()
            adapter.notifyDataSetChanged()

            // Both date views get the same version label, because which one is visible depends on
            // the monitor type chosen below.
            requireView().findViewById<DateTimeView>(R.id.dateTimeView).setVersionName("${BuildConfig.PRE_FIX_VERSION} ${BuildConfig.VERSION_NAME}")
            requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).setVersionName("${BuildConfig.PRE_FIX_VERSION} ${BuildConfig.VERSION_NAME}")

            // login!! throws when no login is stored. "normal", "stock" and "channel" show the
            // bottom date view and the logo. The three "_curve" types and any unknown value show
            // the top date view with a transparent background and without the character, logo and
            // arrow. "ads" also hides the queue list and blanks the clock. Every branch adds
            // CENTER_IN_PARENT to the ads player.
            when (pref.login!!.monitorType){
                "normal" -> {
                    requireView().findViewById<DateTimeView>(R.id.dateTimeView).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivCharacter).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.ivDisplayLogo).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivArrowRight).visibility = View.VISIBLE
                    addOrRemoveProperty(requireView().findViewById(R.id.adsPlayer), RelativeLayout.CENTER_IN_PARENT, true)
                }
                "stock" -> {
                    requireView().findViewById<DateTimeView>(R.id.dateTimeView).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivCharacter).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.ivDisplayLogo).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivArrowRight).visibility = View.VISIBLE
                    addOrRemoveProperty(requireView().findViewById(R.id.adsPlayer), RelativeLayout.CENTER_IN_PARENT, true)
                }
                "channel" -> {
                    requireView().findViewById<DateTimeView>(R.id.dateTimeView).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivCharacter).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.ivDisplayLogo).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivArrowRight).visibility = View.VISIBLE
                    addOrRemoveProperty(requireView().findViewById(R.id.adsPlayer), RelativeLayout.CENTER_IN_PARENT, true)
                }
                "stock_curve" -> {
                    // Same arrangement as the "normal_curve", "channel_curve" and else branches.
                    requireView().findViewById<DateTimeView>(R.id.dateTimeView).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivCharacter).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.ivDisplayLogo).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivArrowRight).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<FrameLayout>(R.id.vgDateTime).setBackgroundColor(Color.TRANSPARENT)
                    addOrRemoveProperty(requireView().findViewById(R.id.adsPlayer), RelativeLayout.CENTER_IN_PARENT, true)
                }
                "normal_curve" -> {
                    requireView().findViewById<DateTimeView>(R.id.dateTimeView).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivCharacter).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.ivDisplayLogo).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivArrowRight).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<FrameLayout>(R.id.vgDateTime).setBackgroundColor(Color.TRANSPARENT)
                    addOrRemoveProperty(requireView().findViewById(R.id.adsPlayer), RelativeLayout.CENTER_IN_PARENT, true)
                }
                "channel_curve" -> {
                    requireView().findViewById<DateTimeView>(R.id.dateTimeView).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivCharacter).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.ivDisplayLogo).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivArrowRight).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<FrameLayout>(R.id.vgDateTime).setBackgroundColor(Color.TRANSPARENT)
                    addOrRemoveProperty(requireView().findViewById(R.id.adsPlayer), RelativeLayout.CENTER_IN_PARENT, true)
                }
                "ads" -> {
                    // Hiding the list container leaves the ads player as the main content for the
                    // ads-only monitor.
                    requireView().findViewById<LinearLayout>(R.id.viewListMain).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeView).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivCharacter).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.ivDisplayLogo).visibility = View.GONE

                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivArrowRight).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<FrameLayout>(R.id.vgDateTime).setBackgroundColor(Color.TRANSPARENT)
                    // Transparent text colour hides the version, clock and date while keeping the
                    // views in the layout. Passing 0 for each side removes their compound
                    // drawables.
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<TextView>(R.id.tvVersion).setTextColor(Color.TRANSPARENT)
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<TextClock>(R.id.tvClockTime).setTextColor(Color.TRANSPARENT)
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<TextClock>(R.id.tvClockTime).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<TextView>(R.id.tvDate).setTextColor(Color.TRANSPARENT)
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<TextView>(R.id.tvDate).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                    addOrRemoveProperty(requireView().findViewById(R.id.adsPlayer), RelativeLayout.CENTER_IN_PARENT, true)
                    // These new params carry no rules, so the CENTER_IN_PARENT rule added just
                    // above is replaced. The player then fills its parent through MATCH_PARENT
                    // with zero margins.
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT)
                    params.setMargins(0, 0, 0, 0)
                    requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).layoutParams = params
                    // Requests the fullscreen system UI flag while the player view is visible.
                    requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).systemUiVisibility  = View.SYSTEM_UI_FLAG_FULLSCREEN
                }
                else -> {
                    // Fallback for any unlisted monitor type. It uses the same arrangement as the
                    // "_curve" types.
                    requireView().findViewById<DateTimeView>(R.id.dateTimeView).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).visibility = View.VISIBLE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivCharacter).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.ivDisplayLogo).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<ImageView>(R.id.ivArrowRight).visibility = View.GONE
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<FrameLayout>(R.id.vgDateTime).setBackgroundColor(Color.TRANSPARENT)
                    addOrRemoveProperty(requireView().findViewById(R.id.adsPlayer), RelativeLayout.CENTER_IN_PARENT, true)
                }
            }
            // The view model comes from the bound scope with the login token as its parameter.
            // token!! throws when the login has no token.
            viewModel = scope.getViewModel(this) {
                parametersOf(pref.login?.token!!)
            }
            // Observers are tied to viewLifecycleOwner, so they receive events only while the view
            // exists and is at least started.
            viewModel.observableEventQueue.observe(viewLifecycleOwner,
                Observer {
                    when(it) {
                        is EventQueueState.CurrentQueue -> {
                            // Non-ads boards replace the list with the current queue plus a
                            // trailing empty row. For example, three queues give four rows. Ads
                            // boards keep only the empty row.
                            if (pref.login!!.monitorType != "ads") {
                                adapter.clearQueue()
                                adapter.addAllItems(it.currentQueue)
                                adapter.addEmptyItem()
                            }else{
                                adapter.clearQueue()
                                adapter.addEmptyItem()
                            }

                        }
                        is EventQueueState.CallingQueue -> {
                            // On a call, the sound starts (and its READY callback mutes the ads),
                            // the player starts, and the called queue goes to the top of the list.
                            // The ads monitor skips the sound and list update and only hides the
                            // download overlay before starting the player. Both paths set
                            // isDisplayStarted, which arms the next AdsFullScreen event.
                            if (pref.login!!.monitorType != "ads") {
                                isDisplayStarted = true
                                soundManager.playSoundWithQueue(it.queue)
                                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).startPlayer()
                                adapter.addTopPosition(it.queue)
                                adapter.addEmptyItem()
                            } else {
                                isDisplayStarted = true
                                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).setShowProcessDownloadAds("", false)
                                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).startPlayer()
                                adapter.addEmptyItem()
                            }
                        }
                        is EventQueueState.AdsFullScreen -> {
                            // Opens only when the full-screen preference is on and a call or start
                            // has armed isDisplayStarted. The non-ads path pauses the player and
                            // hands its window, position and ad index to AdsFullScreenActivity,
                            // and onActivityResult writes them back. Either path then disarms the
                            // flag, so a second AdsFullScreen without a new call is ignored.
                            if (pref.fullScreen.isFullScreen && isDisplayStarted) {
                                if (pref.login!!.monitorType != "ads") {
                                    requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).pausePlayer()
                                    val windows = requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).currentWindow
                                    val playbackPosition = requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).playbackPosition
                                    AdsFullScreenActivity.open(this, requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).indexCountAds, it.fileResource, windows, playbackPosition)
                                    isDisplayStarted = false
                                } else {
                                    isDisplayStarted = false
                                }
                            }
                        }
                        else -> {}
                    }
                }
            )

            viewModel.observableSocketHandle.observe(viewLifecycleOwner,
                Observer {
                    when (it) {
                        is SocketHandleState.Fail -> {
                            // Only a socket failure whose message equals TOKEN_INVALID, and that
                            // is not a ProtocolException, leads to logout. All other failures, and
                            // Conneted, change nothing here.
                            if (it.throwable !is ProtocolException && it.throwable.message == Socket.Event.TOKEN_INVALID) {
                                // context?.let skips the logout when the fragment is detached.
                                // Otherwise the player is stopped, the activity finished, the
                                // preferences cleared and the authentication screen opened.
                                context?.let { ctx ->
                                    Toasty.warning(ctx, it.throwable.message ?: "Token Expired" , Toasty.LENGTH_LONG, true).show()
                                    requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).stop()
                                    activity?.finish()
                                    LocalPreferences().clear()
                                    AuthenticationActivity.open(ctx)
                                }
                            }
                        }
                        is SocketHandleState.Conneted -> {
                        }
                    }
                }
            )

            // Each download state updates the ads player's overlay or content. After that, the
            // same state object is posted on the default EventBus for any other subscribers,
            // whichever branch ran.
            viewModel.observableProcessDownloadState.observe(viewLifecycleOwner,
                Observer {
                    when (it) {
                        is ProcessDownloadState.BeforeDownload -> {
                            // The overlay text tells a file download (DOWNLOAD_FILE) apart from
                            // any other load type, which shows the extract-file message.
                            if (it.loadFileType == LoadFileManager.LoadFileType.DOWNLOAD_FILE) {
                                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).setShowProcessDownloadAds(getString(R.string.display_txt_loading_data), true)
                            } else {
                                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).setShowProcessDownloadAds(getString(R.string.display_txt_extract_file), true)
                            }
                        }
                        is ProcessDownloadState.Process -> {
                            // Forwards the progress value along with the current and total counts
                            // to the player's overlay.
                            requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).setProcess(it.process, it.current, it.total)
                        }
                        is ProcessDownloadState.Done -> {
                            // A null resource clears the player instance. Otherwise, an isReset
                            // result stops playback before the new file is added, and the volume
                            // is then set to half.
                            if (it.fileResource == null) {
                                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).clearInstance()
                            } else {
                                if (it.isReset) {
                                    requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).stop()
                                }
                                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).addFileAds(it.fileResource)
                                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).setVolume(0.5f)
                            }
                            Timber.d("isReset: ${it.isReset}")
                        }
                        is ProcessDownloadState.DownloadComplete -> {
                            // An empty text with false hides the download overlay once the
                            // download finishes.
                            requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).setShowProcessDownloadAds("", false)
                        }
                    }
                    EventBus.getDefault().post(it)
                }
            )

            viewModel.observableBoardConfig.observe(viewLifecycleOwner,
                Observer {
                    // Dismissed on every emission, even a null one, so the loading dialog never
                    // outlives a config response.
                    loadingDialog.dismiss()
                    // Non-null config is stored first, because configBoard reads pref.boardConfig
                    // rather than the emitted value.
                    it?.let { boardConfig ->
                        pref.boardConfig = boardConfig
                        configBoard()
                    }
                }
            )
            // Tapping the icon on the bottom date view opens the language dialog. Picking a
            // language re-requests the board config in that language, applies it to the activity,
            // redraws both date views and shows the loading dialog until the config arrives. The
            // cast requires the host activity to be a BaseActivity.
            requireView().findViewById<DateTimeView>(R.id.dateTimeView).onClickIconListener = {
                val languageDialog = LanguageDialog()
                languageDialog.onClickSelect = { _, langCode ->
                    viewModel.requestConfigBoard(pref.login?.token!!, langCode)
                    (activity as BaseActivity).setLanguage(langCode)
                    requireView().findViewById<DateTimeView>(R.id.dateTimeView).invalidateView()
                    requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).invalidateView()
                    loadingDialog.show(childFragmentManager, "loading_config")
                }

                languageDialog.onClickLogout = {
                    // This logout path stops the player and reopens authentication; LogoutDialog
                    // has cleared LocalPreferences, the stored login request included.
                    val logoutDialog = LogoutDialog {
                        // Stops the ads player before the activity finishes, then opens
                        // authentication using the fragment's context.
                        requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).stop()
                        activity?.finish()
                        AuthenticationActivity.open(context)
                    }
                    logoutDialog.show(childFragmentManager, "LogoutDialog")
                }

                languageDialog.show(childFragmentManager, "LanguageDialog")
            }
            // The top date view offers the same language and logout flow through a long press on
            // its date/time frame instead of an icon tap.
            requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).findViewById<FrameLayout>(R.id.vgDateTime).apply {
                setOnLongClickListener {
                    val languageDialog = LanguageDialog()
                    languageDialog.onClickSelect = { _, langCode ->
                        viewModel.requestConfigBoard(pref.login?.token!!, langCode)
                        (activity as BaseActivity).setLanguage(langCode)
                        requireView().findViewById<DateTimeView>(R.id.dateTimeView).invalidateView()
                        requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).invalidateView()
                        loadingDialog.show(childFragmentManager, "loading_config")
                    }

                    languageDialog.onClickLogout = {
                        val logoutDialog = LogoutDialog {
                            requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).stop()
                            activity?.finish()
                            // The qualified this refers to the fragment, because the inner lambda
                            // sits inside apply on the FrameLayout.
                            AuthenticationActivity.open(this@DisplayBoardFragment.context)
                        }
                        logoutDialog.show(childFragmentManager, "LogoutDialog")
                    }

                    languageDialog.show(childFragmentManager, "LanguageDialog")
                    // Returning true consumes the long press, so no ordinary click fires after it.
                    true
                }
            }
        }
    }

    /**
     * Does nothing when no config response is cached. Empty label texts fall back to string
     * resources, the header colours come from labelHeadColor, and the background and logo load
     * through Glide.
     */
    private fun configBoard() {
        pref.boardConfig?.configResponse?.let { boardConfig ->

            //set title status bar
            val titleStatusBar = context?.getString(R.string.display_txt_branch) ?: ""
            // For example, a branch label "Branch" and location "Central" produce the title
            // "Branch Central".
            requireView().findViewById<StatusBarView>(R.id.statusBar).setTitleStatusBar("$titleStatusBar ${boardConfig.location}")

            //set text color label
            requireView().findViewById<TextView>(R.id.tvQueue).setTextColor(boardConfig.labelHeadColor.parseColor())
            requireView().findViewById<TextView>(R.id.tvCounter).setTextColor(boardConfig.labelHeadColor.parseColor())

            //set label name
            if (boardConfig.queueText.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvQueue).text = boardConfig.queueText
            } else {
                requireView().findViewById<TextView>(R.id.tvQueue).text = resources.getString(R.string.display_txt_queue_number)
            }

            if (boardConfig.counterText.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvCounter).text = boardConfig.counterText
            } else {
                requireView().findViewById<TextView>(R.id.tvCounter).text = resources.getString(R.string.display_txt_counter_no)
            }

            //set background
            val ctx = context!!
            Glide.with(ctx)
                .load(boardConfig.backgroundImage)
                .into(requireView().findViewById<ImageView>(R.id.ivBackgroundBoard))

            Glide.with(ctx)
                .load(boardConfig.logo)
                .into(requireView().findViewById<ImageView>(R.id.ivDisplayLogo))
        }
    }

    /**
     * Restores playback state when the full-screen result comes back with request code 123,
     * RESULT_OK and data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("fm request code: $requestCode, result code: $resultCode, extra: ${data?.extras}")
        // All three checks must pass. A cancelled result or missing data leaves the player's
        // position untouched.
        if (requestCode == 123 && resultCode == RESULT_OK && data != null) {
            // Missing extras read as -1, and the player is updated only if both the window and the
            // position are present.
            val windows = data.getIntExtra("com.mivovel.counter.board.CURRENT_WINDOWS", -1)
            val playBackPosition = data.getLongExtra("com.mivovel.counter.board.PLAY_BACK_POSITION", -1)
            // The index is copied even when it is -1. For example, extras of window 2, position
            // 15000 and no index set currentWindow 2, playbackPosition 15000 and indexCountAds -1.
            val ads = data.getIntExtra("com.mivovel.counter.board.INDEX", -1)
            if (windows != -1 && playBackPosition != -1L) {
                requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).apply {
                    indexCountAds = ads
                    currentWindow = windows
                    playbackPosition = playBackPosition
                    Timber.d("result playbackPosition[$playBackPosition] currentWindow[$windows]")
                }
            }
        }
    }

    /**
     * Pairs with onStop, starting the network observer, ads player, sound player and both date
     * tickers. It re-arms isDisplayStarted so a full-screen event can fire after the board returns
     * to the foreground.
     */
    override fun onStart() {
        super.onStart()
        isDisplayStarted = true
        Timber.d("start")
        requireView().findViewById<StatusBarView>(R.id.statusBar).observableNetwork()
        requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).initializePlayer(lifecycleScope)
        // Requests the ad banner with false each time the board starts.
        viewModel.requestAdsBanner(false)
        viewModel.isCalling = false
        soundManager.initializePlayer()
        requireView().findViewById<DateTimeView>(R.id.dateTimeView).registerTickerDateTime()
        requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).registerTickerDateTime()
    }
    override fun onStop() {
        super.onStop()
        // Releases everything onStart created, in the same order, and disarms full-screen launches
        // while the board is not visible.
        isDisplayStarted = false
        Timber.d("stop")
        requireView().findViewById<StatusBarView>(R.id.statusBar).disposableNetwork()
        requireView().findViewById<AdsPlayerView>(R.id.adsPlayer).releasePlayer()
        soundManager.cleanPlayer()
        requireView().findViewById<DateTimeView>(R.id.dateTimeView).unregisterTickerDateTime()
        requireView().findViewById<DateTimeView>(R.id.dateTimeViewTop).unregisterTickerDateTime()

    }

    // Adds or removes a RelativeLayout rule and reapplies the layout params
    private fun addOrRemoveProperty(view: View, property: Int, flag: Boolean) {
        // The cast throws ClassCastException unless the view's parent is a RelativeLayout.
        // Assigning the params back makes the view re-apply them and lay out again with the
        // changed rule.
        val params = view.layoutParams as RelativeLayout.LayoutParams
        if (flag) params.addRule(property) else params.removeRule(property)
        view.layoutParams = params
    }

    /**
     * Does nothing when the params are not RelativeLayout params. The rule is added to the
     * existing params object without reassigning it, so no new layout is requested here.
     */
    fun View.below(view: View) {
        val params = layoutParams as? RelativeLayout.LayoutParams
        params?.addRule(RelativeLayout.BELOW, view.getId())
    }

    companion object {
        @JvmStatic
        fun newInstance() = DisplayBoardFragment()
    }
}
