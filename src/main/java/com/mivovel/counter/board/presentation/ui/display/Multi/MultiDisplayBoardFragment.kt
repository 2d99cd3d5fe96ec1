/*
 * Runs a multi-counter queue display board: it applies the stored board configuration to header
 * labels and images, shows queues in a horizontal grid of seven rows, and redraws today's date
 * every minute. Queue events from the view model drive the list adapter and, unless the monitor
 * type is "ads", a call sound. Socket failures whose message equals the token-invalid event send
 * the user back to authentication. Board-config emissions are saved to preferences and reapplied.
 * All setup happens in onActivityCreated, and onStart and onStop pair network observation, the
 * sound player and the minute-tick receiver.
 */
package com.mivovel.counter.board.presentation.ui.display.Multi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.SocketHandleState
import com.mivovel.counter.board.manager.sound.SoundManager
import com.mivovel.counter.board.presentation.ui.BaseActivity
import com.mivovel.counter.board.presentation.ui.auth.AuthenticationActivity
import com.mivovel.counter.board.presentation.ui.dialog.LanguageDialog
import com.mivovel.counter.board.presentation.ui.dialog.LoadingDialog
import com.mivovel.counter.board.presentation.ui.dialog.LogoutDialog
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.Socket
import com.mivovel.counter.board.util.parseColor
import com.mivovel.counter.board.widget.StatusBarView

import es.dmoral.toasty.Toasty

import java.net.ProtocolException
import java.util.Locale

import org.koin.android.ext.android.getKoin
import org.koin.androidx.scope.bindScope
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

import timber.log.Timber

class MultiDisplayBoardFragment : Fragment() {

    private lateinit var viewModel: MultiDisplayBoardViewModel
    private val pref = LocalPreferences()

    /**
     * Built when the fragment is constructed; getOrCreateScope returns the existing scope for this
     * id if one is open, so recreated fragments share it until it is closed.
     */
    private val scope = getKoin().getOrCreateScope("multiBoardScope", named("MULTI_BOARD_SCOPE"))

    /**
     * Lazy, so context is read only on first use in onStart, after the fragment is attached and
     * after playbackStateCallback, declared further down, has been initialised.
     */
    private val soundManager by lazy {
        SoundManager(context!!, playbackStateCallback)
    }

    /**
     * One dialog instance is reused: it is shown after a language pick and dismissed by every
     * board-config emission.
     */
    private val loadingDialog = LoadingDialog()

    companion object {
        @JvmStatic
        fun newInstance(): MultiDisplayBoardFragment {
            return MultiDisplayBoardFragment()
        }
    }

    /**
     * Formats today's date in the system zone with the medium localized style, using the default
     * locale unless the stored language code is "zh-tw". It runs at first setup, after a language
     * pick and on each minute tick, and requireView throws if no view exists.
     */
    fun invalidateView() {
        val localDate = LocalDate.now(ZoneId.systemDefault())
        var formatter =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        val pref = LocalPreferences()
        if (pref.languageCode == "zh-tw") {
            formatter = formatter.withLocale(Locale.TAIWAN)
        }

        requireView().findViewById<TextView>(R.id.tvDate).text = formatter.format(localDate)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binds the scope to this fragment's lifecycle, so Koin closes it when the fragment is
        // destroyed.
        bindScope(scope)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_multi_display_board, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Everything below runs only on first creation; when the fragment is restored from saved
        // state, none of the adapter, observers or listeners are set up here.
        if(savedInstanceState == null) {
            configBoard()

            val adapter = MultiQueueListAdapter()

            // In horizontal orientation the span count is the number of rows, so items fill
            // columns of seven.
            val horizontalManager = GridLayoutManager(context, 7, LinearLayoutManager.HORIZONTAL, false)

            requireView().findViewById<RecyclerView>(R.id.queueList).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            // Replaces the linear manager set just above, so the grid is the one the list uses.
            requireView().findViewById<RecyclerView>(R.id.queueList).layoutManager = horizontalManager

            requireView().findViewById<RecyclerView>(R.id.queueList).adapter = adapter

            adapter.addEmptyItem()
            adapter.notifyDataSetChanged()

            invalidateView()

            // Resolves the view model from the shared scope with the stored login token, and
            // throws if no login is saved.
            viewModel = scope.getViewModel(this) { parametersOf(pref.login?.token!!) }

            // CallingQueue plays the sound, puts the queue at the top and then calls addEmptyItem,
            // while for "ads" monitors it only calls addEmptyItem. CurrentQueue clears and refills
            // the list, or only clears it for "ads" monitors. AdsFullScreen and Empty change
            // nothing.
            viewModel.observableEventQueue.observe(viewLifecycleOwner,
                Observer {
                    it?.let { queueState ->
                        when (queueState) {
                            is EventQueueState.CallingQueue -> {

                                if (pref.login!!.monitorType != "ads") {
                                    soundManager.playSoundWithQueue(queueState.queue)

                                    adapter.addTopPosition(queueState.queue)

                                    adapter.addEmptyItem()
                                } else {
                                    adapter.addEmptyItem()
                                }
                            }

                            is EventQueueState.CurrentQueue -> {

                                if (pref.login!!.monitorType != "ads") {
                                    adapter.clearQueue()

                                    adapter.addAllItems(queueState.currentQueue)

                                    adapter.addEmptyItem()
                                } else {
                                    adapter.clearQueue()
                                    adapter.addEmptyItem()
                                }
                            }

                            is EventQueueState.AdsFullScreen -> {
                            }

                            is EventQueueState.Empty -> {
                            }
                        }
                    }
                })

            viewModel.observableSocketHandle.observe(viewLifecycleOwner,
                Observer {
                    it?.let { handleState ->
                        when (handleState) {
                            is SocketHandleState.Conneted -> {

                            }

                            is SocketHandleState.Fail -> {
                                // ProtocolException failures are ignored, and so is any other
                                // failure whose message is not the token-invalid event.
                                if (handleState.throwable !is ProtocolException) {
                                    if (handleState.throwable.message
                                            .equals(Socket.Event.TOKEN_INVALID)
                                    ) {
                                        context?.let {
                                            Toasty.warning(
                                                it,
                                                handleState.throwable.message
                                                    ?: "Token Expired"
                                                , Toasty.LENGTH_LONG, true
                                            )
                                                .show()

                                            // Start activity login again
                                            activity?.finish()
                                            // Steps run in order: finish the activity, clear all
                                            // stored preferences, then open authentication with
                                            // the still-valid context.
                                            LocalPreferences().clear()
                                            AuthenticationActivity.open(it)
                                        }
                                    }
                                }

                            }
                        }
                    }
                })

            viewModel.observableBoardConfig.observe(viewLifecycleOwner,
                Observer {
                    // Runs for every emission, including null, so the loading dialog closes even
                    // when no config arrives.
                    loadingDialog.dismiss()
                    it?.let { boardConfig ->
                        pref.boardConfig = boardConfig

                        configBoard()
                    }
                })

            // A long press opens the language dialog. Picking a language requests a fresh config
            // for that code, switches the activity language, redraws the date and shows the
            // loading dialog until the config observer dismisses it.
            requireView().findViewById<ImageView>(R.id.ivCharacter).setOnLongClickListener {
                val dialogFragment = LanguageDialog()

                dialogFragment.onClickSelect = { _, langCode ->
                    viewModel.requestConfigBoard(pref.login?.token!!, langCode)

                    (activity as BaseActivity).setLanguage(langCode)

                    invalidateView()

                    loadingDialog.show(childFragmentManager, "loading_config")
                }

                // Logout asks for confirmation and then finishes and reopens authentication;
                // unlike the token-invalid path, it does not clear preferences here.
                dialogFragment.onClickLogout = {
                    val logoutDialog = LogoutDialog {
                        // Start activity login again
                        activity?.finish()
                        AuthenticationActivity.open(context)
                    }
                    logoutDialog.show(childFragmentManager, "LogoutDialog")
                }

                dialogFragment.show(childFragmentManager, "LanguageDialog")

                // Returning true consumes the long press, so no ordinary click follows it.
                return@setOnLongClickListener true
            }
        }
    }

    /**
     * Does nothing when no config or configResponse is stored. Both queue and counter header pairs
     * get the same head colour, and an empty configured text falls back to the string resource.
     * The title prefix becomes empty if there is no context. Glide then loads the background and
     * banner images.
     */
    private fun configBoard() {
        val boardConfig = pref.boardConfig

        boardConfig?.configResponse?.let {
            requireView().findViewById<StatusBarView>(R.id.statusBar).setTitleStatusBar(
                (context?.getString(R.string.display_txt_branch) ?: "") + " " + it.location
            )

            requireView().findViewById<TextView>(R.id.tvQueue1).setTextColor(parseColor(it.labelHeadColor))
            requireView().findViewById<TextView>(R.id.tvCounter1).setTextColor(parseColor(it.labelHeadColor))

            requireView().findViewById<TextView>(R.id.tvQueue2).setTextColor(parseColor(it.labelHeadColor))
            requireView().findViewById<TextView>(R.id.tvCounter2).setTextColor(parseColor(it.labelHeadColor))

            if (it.queueText.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvQueue1).text = it.queueText
                requireView().findViewById<TextView>(R.id.tvQueue2).text = it.queueText
            } else {
                requireView().findViewById<TextView>(R.id.tvQueue1).text = resources.getString(R.string.display_txt_queue_number)
                requireView().findViewById<TextView>(R.id.tvQueue2).text = resources.getString(R.string.display_txt_queue_number)
            }

            if (it.counterText.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvCounter1).text = it.counterText
                requireView().findViewById<TextView>(R.id.tvCounter2).text = it.counterText
            } else {
                requireView().findViewById<TextView>(R.id.tvCounter1).text = resources.getString(R.string.display_txt_counter_no)
                requireView().findViewById<TextView>(R.id.tvCounter2).text = resources.getString(R.string.display_txt_counter_no)
            }

            Glide
                .with(requireContext())
                .load(it.backgroundImage)
                .into(requireView().findViewById(R.id.ivBackgroundBoard))

            Glide
                .with(requireContext())
                .load(it.imgBanner)
                .into(requireView().findViewById(R.id.ivBannerView))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("fm request code: $requestCode, result code: $resultCode, extra: ${data?.extras}")
    }

    override fun onStart() {
        super.onStart()
        Timber.d("start")
        requireView().findViewById<StatusBarView>(R.id.statusBar).observableNetwork()
        // Clears the calling flag on start, since no sound is playing yet. This relies on
        // viewModel having been assigned in onActivityCreated.
        viewModel.isCalling = false
        // First access here creates the lazy SoundManager.
        soundManager.initializePlayer()
        // ACTION_TIME_TICK is delivered only to receivers registered at runtime, and this
        // registration is undone in onStop.
        context?.registerReceiver(tickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    override fun onStop() {
        super.onStop()
        Timber.d("stop")
        // Mirrors onStart so network observation, the player and the tick receiver never outlive
        // the started state.
        requireView().findViewById<StatusBarView>(R.id.statusBar).disposableNetwork()
        soundManager.cleanPlayer()
        context?.unregisterReceiver(tickReceiver)
    }

    private val tickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // A compareTo result of 0 means the action string equals ACTION_TIME_TICK exactly;
                // a null action gives null and is skipped.
                if (it.action?.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    Timber.d("tick tock tick tock...")
                    invalidateView()
                }
            }
        }
    }

    /**
     * READY marks a call sound as playing and ENDED clears that mark; other player states, such as
     * buffering or idle, leave the flag as it is.
     */
    private val playbackStateCallback: (state: Int) -> Unit = { state ->
        when (state) {
            // player ready: the call sound is playing
            Player.STATE_READY -> {
                viewModel.isCalling = true
            }
            // player ended
            Player.STATE_ENDED -> {
                viewModel.isCalling = false
            }
        }
    }

    /**
     * Adds the BELOW rule only when the layout params are RelativeLayout params; for any other
     * params, nothing happens.
     */
    fun View.below(view: View) {
        (this.layoutParams as? RelativeLayout.LayoutParams)?.let {
            it.addRule(RelativeLayout.BELOW, view.id)
        }
    }

    private fun addOrRemoveProperty(view: View, property: Int, set: Boolean) {
        // The unchecked cast throws ClassCastException when the view is not laid out in a
        // RelativeLayout.
        val params = view.layoutParams as RelativeLayout.LayoutParams
        if (set) params.addRule(property) else params.removeRule(property)
        // Setting layoutParams again requests a new layout, so the changed rule takes effect.
        view.layoutParams = params
    }
}
