/*
 * Shows a counter board's single called queue: the queue number, the counter number, a date and
 * clock, and network status, all themed from a board config stored in LocalPreferences. After the
 * view exists, the fragment draws from the stored config, gets a view model from a Koin scope
 * using the stored login token, and observes three streams: queue events that set the numbers,
 * colors and announcement sound; socket states that can force a logout; and config replies that
 * are saved and reapplied. A stored login is required throughout, since several methods
 * dereference it with !!. onStart starts the sound player, a minute-tick receiver and a network
 * watch, and onStop releases them in turn.
 */
package com.mivovel.counter.board.presentation.ui.display.singleAudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.exoplayer2.Player
import com.mivovel.counter.board.BuildConfig
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.BoardConfigWrapper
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
import es.dmoral.toasty.Toasty
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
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

/**
 * Long presses on the character image or the date frame open the language and logout dialog, and
 * both listeners behave the same way.
 */
class SingleAudioQueueDisplayFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = SingleAudioQueueDisplayFragment()
    }

    /**
     * Fetches the scope by its fixed id, or creates it if none is open. bindScope in onCreate then
     * ties it to this fragment's lifecycle, and the view model is resolved from it.
     */
    private val scope = getKoin().getOrCreateScope("SingleAudioQueueScope", named("SINGLE_AUDIO_BOARD_SCOPE"))
    /**
     * Assigned in onActivityCreated. playbackStateCallback writes to it, which is reached only
     * once the lazy soundManager is built in onStart, after that assignment.
     */
    private lateinit var viewModel: SingleAudioQueueDisplayViewModel

    /**
     * Holds the login token, language code and last board config that most methods read.
     * configBoard and updateUi depend on its boardConfig being set by the config observer.
     */
    val pref : LocalPreferences = LocalPreferences()

    /**
     * Lazy, so context!! is evaluated on first use in onStart, when the fragment is attached. The
     * callback receives the player's state codes.
     */
    private val soundManager: SoundManager by lazy {
        SoundManager(context!!, playbackStateCallback)
    }


    /**
     * Shown before each config request and dismissed by the board-config observer when any reply
     * arrives, including a null one.
     */
    val loadingDialog = LoadingDialog()
    /**
     * Read only by setBackgroundQueue, for the monitor type of the stored login.
     */
    private val preferences = LocalPreferences()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binds the shared scope to this fragment's lifecycle so the view model and scoped objects
        // are released with it.
        bindScope(scope)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every view found by id in this class comes from this layout. Lookups go through
        // requireView(), so they are valid only while the view exists.
        return inflater.inflate(R.layout.fragment_single_queue_display_audio_type1, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.tag("lifecycle").d("fragment onDestroyView")
    }

    /**
     * The order matters. The date, the idle colors and the stored config are drawn first, so the
     * board shows its last known look before any network reply. invalidateView and
     * setBackgroundQueue need pref.login to be non-null.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        invalidateView()

        updateUi(false)
        configBoard()

        Timber.tag("lifecycle").d("fragment crated")

        // The view model is built with the stored token as its parameter. This throws if no login
        // is stored.
        viewModel =
            scope.getViewModel(this) { parametersOf(pref.login?.token!!) }


        // Choosing a language asks for the config again in that language, switches the activity's
        // locale, and redraws the localized date. It then shows the loading dialog until the
        // config observer dismisses it.
        requireView().findViewById<ImageView>(R.id.ivCharacter).setOnLongClickListener {

            val language = LanguageDialog()

            language.onClickSelect = { _, languageCode ->
                viewModel.requestConfigBoard(pref.login?.token!!, languageCode)

                (activity!! as BaseActivity).setLanguage(languageCode)
                invalidateView()

                loadingDialog.show(childFragmentManager, "loading_config")
            }
            // Logout finishes the activity and opens the authentication screen. Stored preferences
            // are not cleared on this path.
            language.onClickLogout = {
                LogoutDialog {
                    activity?.finish()

                    AuthenticationActivity.open(context)
                }.show(childFragmentManager, "LogoutDialog")
            }
            language.show(childFragmentManager, "LanguageDialog")


            return@setOnLongClickListener true
        }
        // Gives the date/time frame the same dialog as the character image, with identical
        // language and logout handling.
        requireView().findViewById<FrameLayout>(R.id.vgDateTime).setOnLongClickListener {

            val language = LanguageDialog()

            language.onClickSelect = { _, languageCode ->
                viewModel.requestConfigBoard(pref.login?.token!!, languageCode)

                (activity!! as BaseActivity).setLanguage(languageCode)
                invalidateView()

                loadingDialog.show(childFragmentManager, "loading_config")
            }
            language.onClickLogout = {
                LogoutDialog {
                    activity?.finish()

                    AuthenticationActivity.open(context)
                }.show(childFragmentManager, "LogoutDialog")
            }
            language.show(childFragmentManager, "LanguageDialog")


            return@setOnLongClickListener true
        }

        // Only the two queue states are handled here. In both cases the calling colors are applied
        // via updateUi(true).
        viewModel.observableEventQueue.observe(viewLifecycleOwner, Observer<EventQueueState> {
            if (it is EventQueueState.CurrentQueue) {
                // Only the first entry of the list is shown. For example, a list [A012, A013]
                // displays A012 and its counter. An empty list blanks both numbers but still keeps
                // the calling colors.
                if (it.currentQueue.isNotEmpty()) {
                    val queue = it.currentQueue.first()
                    requireView().findViewById<TextView>(R.id.tvQueueNumber)
                        .text = queue.queueNo?.trim()
                    requireView().findViewById<TextView>(R.id.tvNo)
                        .text = queue.counterNo
                } else {
                    requireView().findViewById<TextView>(R.id.tvQueueNumber).text = ""
                    requireView().findViewById<TextView>(R.id.tvNo).text = ""
                }

                updateUi(true)

            } else if (it is EventQueueState.CallingQueue) {
                updateUi(true)

                this.soundManager.playSoundWithQueue(it.queue)

                requireView().findViewById<TextView>(R.id.tvQueueNumber)
                    .text = it.queue.queueNo?.trim()
                requireView().findViewById<TextView>(R.id.tvNo)
                    .text = it.queue.counterNo

                YoYo.with(Techniques.FadeIn).duration(1000).playOn(requireView().findViewById(R.id.tvQueueNumber))
                YoYo.with(Techniques.FadeIn).duration(1000).playOn(requireView().findViewById(R.id.tvNo))
            }
        })


        // Only a failure that is not a ProtocolException and whose message equals the
        // token-invalid event causes an action. Every other socket state leaves the screen
        // unchanged.
        viewModel.observableSocketHandle.observe(viewLifecycleOwner, Observer<SocketHandleState> {
            if (it is SocketHandleState.Conneted) {
            } else if (it is SocketHandleState.Fail) {
                if (it.throwable is ProtocolException) {

                } else {
                    if (it.throwable.message == Socket.Event.TOKEN_INVALID) {
                        // A warning toast shows the message. The activity finishes, and the stored
                        // login and config are cleared before the authentication screen opens.
                        context?.let { context ->
                            Toasty.warning(
                                context,
                                it.throwable.message ?: "Token Expired",
                                Toast.LENGTH_LONG,
                                true
                            ).show()

                            activity?.finish()

                            LocalPreferences().clear()

                            AuthenticationActivity.open(context)
                        }
                    }

                }
            }

        })


        // Every reply dismisses the loading dialog. A non-null config is saved to preferences,
        // which also makes it the starting look on the next launch, and is reapplied at once.
        viewModel.observableBoardConfig.observe(viewLifecycleOwner, Observer<BoardConfigWrapper> {
            loadingDialog.dismiss()
            it?.let {
                pref.boardConfig = it

                configBoard()
            }
        })

        // The first config request goes out only when a token is stored, using the saved language
        // code.
        pref.login?.token?.let {
            loadingDialog.show(childFragmentManager, "loading_config")
            viewModel.requestConfigBoard(it, pref.languageCode)
        }
    }

    /**
     * The version label is always set. All other fields change only when a stored config with a
     * non-null response exists; otherwise the layout's defaults remain.
     */
    private fun configBoard() {
        requireView().findViewById<TextView>(R.id.tvVersion)
            .text = "${BuildConfig.PRE_FIX_VERSION} ${BuildConfig.VERSION_NAME}"

        pref.boardConfig?.let {
            val response = it.configResponse
            if (response != null) {
                // The branch label comes from resources and the location from the config. If the
                // fragment is detached, the label becomes an empty string, leaving only a leading
                // space before the location.
                val title = "${context?.getString(R.string.display_txt_branch) ?: ""} ${response.location}"
                requireView().findViewById<TextView>(R.id.tvTitleStatusBar).text = title

                requireView().findViewById<TextView>(R.id.tvTitleQueue)
                    .setTextColor(response.labelHeadColor.parseColor())
                requireView().findViewById<TextView>(R.id.tvTitleNo)
                    .setTextColor(response.labelHeadColor.parseColor())

                // An empty queue or counter heading in the config falls back to the localized
                // default string.
                if (response.queueText.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvTitleQueue).text =
                        response.queueText
                } else {
                    requireView().findViewById<TextView>(R.id.tvTitleQueue).text =
                        resources.getString(R.string.display_txt_queue_number)
                }

                if (response.counterText.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvTitleNo).text =
                        response.counterText
                } else {
                    requireView().findViewById<TextView>(R.id.tvTitleNo).text =
                        resources.getString(R.string.display_txt_counter_no)
                }

                // Glide loads the background image and the logo from the values the config holds.
                // context!! requires the fragment to be attached.
                Glide.with(context!!)
                    .load(response.backgroundImage)
                    .into(requireView().findViewById<ImageView>(R.id.ivBackground))

                Glide.with(context!!)
                    .load(response.logo)
                    .into(requireView().findViewById<ImageView>(R.id.ivLogo))

            }
        }
    }

    /**
     * Picks the calling or idle color set for the card, the queue background and both numbers.
     * Nothing happens if the fragment is detached.
     */
    private fun updateUi(isCalling: Boolean) {
        context?.let {
            // These resource colors are defaults. Calling uses a red card, a white queue
            // background, white queue text and the text color for the counter. Idle uses a white
            // card, a gray queue background and the text color for both numbers.
            var background_queue_color_calling = ContextCompat.getColor(it, R.color.color_red)
            var background_queue_color = ContextCompat.getColor(it, R.color.color_white)

            var text_counter_color_calling = ContextCompat.getColor(it, R.color.color_text)
            var text_queue_color_calling = ContextCompat.getColor(it, R.color.color_white)

            var background_counter_color = ContextCompat.getColor(it, R.color.color_white)
            var background_queue_color_no_calling =
                ContextCompat.getColor(it, R.color.color_gray_200)
            var text_counter_color = ContextCompat.getColor(it, R.color.color_text)
            var text_queue_color = ContextCompat.getColor(it, R.color.color_text)

            pref.boardConfig?.let {
                val response = it.configResponse
                if (response != null) {

                    // When a config exists, all eight defaults are overridden. Note that the
                    // calling card color comes from backgroundActiveCounterColor, while the queue
                    // background comes from backgroundActiveQueueColor.
                    background_queue_color_calling =
                        response.backgroundActiveCounterColor.parseColor()
                    background_queue_color = response.backgroundActiveQueueColor.parseColor()

                    text_counter_color_calling = response.labelActiveCounterColor.parseColor()
                    text_queue_color_calling = response.labelActiveQueueColor.parseColor()

                    background_counter_color = response.backgroundCounterColor.parseColor()
                    background_queue_color_no_calling = response.backgroundQueueColor.parseColor()
                    text_counter_color = response.labelCounterColor.parseColor()
                    text_queue_color = response.labelQueueColor.parseColor()

                }
            }

            // In calling mode, the card, the queue background, the counter text and the queue text
            // take the four active colors. The idle branch uses the four plain ones.
            if (isCalling) {
                ((requireView().findViewById(R.id.mcItemQueueParent)) as CardView).setCardBackgroundColor(
                    background_queue_color_calling
                )
                this.setBackgroundQueue(background_queue_color)
                requireView().findViewById<TextView>(R.id.tvNo).setTextColor(text_counter_color_calling)
                requireView().findViewById<TextView>(R.id.tvQueueNumber)
                    .setTextColor(text_queue_color_calling)
            } else {
                ((requireView().findViewById(R.id.mcItemQueueParent)) as CardView).setCardBackgroundColor(
                    background_counter_color
                )
                this.setBackgroundQueue(background_queue_color_no_calling)
                requireView().findViewById<TextView>(R.id.tvNo).setTextColor(text_counter_color)
                requireView().findViewById<TextView>(R.id.tvQueueNumber)
                    .setTextColor(text_queue_color)
            }
        }
    }

    /**
     * Chooses the queue shape and layout for the monitor type, then tints it with the given color.
     * Both casts require the drawable to be a GradientDrawable.
     */
    private fun setBackgroundQueue(color: Int) {
        when (preferences.login!!.monitorType) {
            "normal", "stock" -> {
                requireView().findViewById<View>(R.id.viewRectangle).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.viewRectangle).background as GradientDrawable).setColor(
                    color
                )

                // The background resource is reset before it is tinted, so the drawable being cast
                // is always the expected shape.
                requireView().findViewById<FrameLayout>(R.id.parentQueue)
                    .setBackgroundResource(R.drawable.shape_queq_rectangle_white40)
                (requireView().findViewById<FrameLayout>(R.id.parentQueue).background as GradientDrawable).setColor(
                    color
                )

                requireView().findViewById<LinearLayout>(R.id.vgDateTop).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.vgDateBottom).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivLogo).visibility = View.VISIBLE
            }
            "ads", "normal_curve" -> {
                requireView().findViewById<View>(R.id.viewRectangle).visibility = View.GONE

                requireView().findViewById<FrameLayout>(R.id.parentQueue)
                    .setBackgroundResource(R.drawable.shape_rectangle_gray200_corner40)
                (requireView().findViewById<FrameLayout>(R.id.parentQueue).background as GradientDrawable).setColor(
                    color
                )

                requireView().findViewById<LinearLayout>(R.id.vgDateTop).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.vgDateBottom).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivLogo).visibility = View.GONE

                requireView().findViewById<ImageView>(R.id.ivArrowRight).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivCharacterTop).visibility = View.GONE

                requireView().findViewById<FrameLayout>(R.id.vgDateTime).setBackgroundColor(Color.TRANSPARENT)

            }

            "stock_curve" -> {
                requireView().findViewById<View>(R.id.viewRectangle).visibility = View.GONE

                requireView().findViewById<FrameLayout>(R.id.parentQueue)
                    .setBackgroundResource(R.drawable.shape_rectangle_gray200_corner40)
                (requireView().findViewById<FrameLayout>(R.id.parentQueue).background as GradientDrawable).setColor(
                    color
                )

                requireView().findViewById<LinearLayout>(R.id.vgDateTop).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.vgDateBottom).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivLogo).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivArrowRight).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivCharacterTop).visibility = View.GONE

                requireView().findViewById<FrameLayout>(R.id.vgDateTime).setBackgroundColor(Color.TRANSPARENT)

            }

            "channel" -> {
                requireView().findViewById<View>(R.id.viewRectangle).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.viewRectangle).background as GradientDrawable).setColor(
                    color
                )

                requireView().findViewById<FrameLayout>(R.id.parentQueue)
                    .setBackgroundResource(R.drawable.shape_queq_rectangle_white40)
                (requireView().findViewById<FrameLayout>(R.id.parentQueue).background as GradientDrawable).setColor(
                    color
                )

                requireView().findViewById<LinearLayout>(R.id.vgDateTop).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.vgDateBottom).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivLogo).visibility = View.VISIBLE
            }

            "channel_curve" -> {
                requireView().findViewById<View>(R.id.viewRectangle).visibility = View.GONE

                requireView().findViewById<FrameLayout>(R.id.parentQueue)
                    .setBackgroundResource(R.drawable.shape_rectangle_gray200_corner40)
                (requireView().findViewById<FrameLayout>(R.id.parentQueue).background as GradientDrawable).setColor(
                    color
                )

                requireView().findViewById<LinearLayout>(R.id.vgDateTop).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.vgDateBottom).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivLogo).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivArrowRight).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivCharacterTop).visibility = View.GONE

                requireView().findViewById<FrameLayout>(R.id.vgDateTime).setBackgroundColor(Color.TRANSPARENT)

            }
            else -> {
                requireView().findViewById<View>(R.id.viewRectangle).visibility = View.GONE

                requireView().findViewById<FrameLayout>(R.id.parentQueue)
                    .setBackgroundResource(R.drawable.shape_rectangle_gray200_corner40)
                (requireView().findViewById<FrameLayout>(R.id.parentQueue).background as GradientDrawable).setColor(
                    color
                )

                requireView().findViewById<LinearLayout>(R.id.vgDateTop).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.vgDateBottom).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivLogo).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivArrowRight).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivCharacterTop).visibility = View.GONE

                requireView().findViewById<FrameLayout>(R.id.vgDateTime).setBackgroundColor(Color.TRANSPARENT)

            }
        }

    }


    // playback state codes reported by SoundManager
    private val playbackStateCallback: ((Int) -> Unit) = {
        when (it) {
            // READY marks the view model as calling and ENDED clears it. Idle and buffering states
            // leave the flag unchanged.
            Player.STATE_READY -> {
                viewModel.isCalling = true
            }
            Player.STATE_ENDED -> {
                viewModel.isCalling = false

            }
        }
    }


    //*** DATE AND TIME ***
    private val tickReceiver = object : BroadcastReceiver() {
        // The system sends ACTION_TIME_TICK once a minute to receivers registered at runtime.
        // Redrawing on each tick keeps the date text current past midnight.
        override fun onReceive(context: Context?, data: Intent?) {
            if (data != null) {
                data.action?.let {
                    if (it == Intent.ACTION_TIME_TICK) {
                        Timber.d("tick tock tick tock...")
                        invalidateView()
                    }
                }
            }
        }
    }

    /**
     * Formats today's date in the medium localized style. The formatter uses the default locale,
     * except Taiwan's locale when the stored language code is zh-tw.
     */
    fun invalidateView() {
        val now = LocalDate.now(ZoneId.systemDefault())
        var dtf = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

        if (LocalPreferences().languageCode == "zh-tw") {
            dtf = dtf.withLocale(Locale.TAIWAN)
        }

        // Both date views are filled because setBackgroundQueue decides which one is visible for
        // the monitor type.
        requireView().findViewById<TextView>(R.id.tvDate).text = dtf.format(now)
        requireView().findViewById<TextView>(R.id.tvDateTop).text = dtf.format(now)

        // Normal, stock and channel boards show seconds, and all other types show hours and
        // minutes. For example, at 14:05:09 the clock shows "14:05:09" or "14:05". The same
        // pattern is set for 12- and 24-hour mode, so the device's clock setting does not change
        // it.
        when (pref.login!!.monitorType) {
            "normal" -> {
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format12Hour =
                    "HH:mm:ss"
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format24Hour =
                    "HH:mm:ss"
            }
            "stock" -> {
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format12Hour =
                    "HH:mm:ss"
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format24Hour =
                    "HH:mm:ss"
            }
            "channel" -> {
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format12Hour =
                    "HH:mm:ss"
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format24Hour =
                    "HH:mm:ss"
            }

            "normal_curve" ->{
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format12Hour =
                    "HH:mm"
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format24Hour =
                    "HH:mm"
            }
            "stock_curve" -> {
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format12Hour =
                    "HH:mm"
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format24Hour =
                    "HH:mm"
            }
            "ads" -> {
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format12Hour =
                    "HH:mm"
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format24Hour =
                    "HH:mm"
            }
            "channel_curve" -> {
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format12Hour =
                    "HH:mm"
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format24Hour =
                    "HH:mm"
            }
            else -> {
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format12Hour =
                    "HH:mm"
                requireView().findViewById<TextClock>(R.id.tvClockTimeTop).format24Hour =
                    "HH:mm"
            }
        }
    }
    //*** END DATE AND TIME ***


    private var disposable: Disposable? = null
    /**
     * Connectivity checks run on the io scheduler and results arrive on the main thread. Each
     * result swaps the status icon between the online and offline shapes, and errors are only
     * logged. The subscription is kept in disposable so onStop can end it.
     */
    private fun observableNetwork() {
        disposable = ReactiveNetwork.observeInternetConnectivity()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ isConnected ->

                requireView().findViewById<ImageView>(R.id.ivStatusBar)
                    .setImageResource(if (isConnected) R.drawable.shape_online else R.drawable.shape_off_online)


            }, { throwable ->

                Timber.e(throwable)
            })
    }

    /**
     * Ends the connectivity watch. Without it, results would keep arriving and call requireView()
     * after the view is gone.
     */
    private fun disposableNetwork() {
        disposable?.dispose()
    }

    /**
     * Starts the player, the minute tick and the connectivity watch each time the fragment becomes
     * visible. Each one is released in onStop.
     */
    override fun onStart() {
        super.onStart()

        soundManager.initializePlayer()

        context?.registerReceiver(tickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))

        observableNetwork()
    }

    override fun onStop() {
        // Unregistering matches the registration in onStart. Android throws if a receiver that was
        // never registered is unregistered.
        context?.unregisterReceiver(tickReceiver)

        // Releases the player that onStart initialized, so a later onStart initializes it again on
        // the same SoundManager.
        soundManager.cleanPlayer()

        disposableNetwork()

        super.onStop()
    }
}
