/*
 * Drives a single-queue calling board: it shows the current queue number and counter number, a
 * date label, a network status icon and styling taken from a saved board config. When the activity
 * is created it draws the date and the idle colors, applies any saved config, takes its view model
 * from a Koin scope, and then observes three LiveData streams for queue events, socket state and
 * board config. Each config request sends the login token and language code, and the reply is
 * saved into LocalPreferences and applied again. The minute tick receiver and the connectivity
 * subscription run only between onStart and onStop.
 */
package com.mivovel.counter.board.presentation.ui.display.single

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.mivovel.counter.board.BuildConfig
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.EventQueueState
import com.mivovel.counter.board.data.model.SocketHandleState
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
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.net.ProtocolException
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_single_queue_display.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.scope.bindScope
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import timber.log.Timber

class SingleQueueDisplayFragment : Fragment() {
    /**
     * Looked up or created by the id "SingleQueueScope"; bindScope in onCreate ties it to this
     * fragment's lifecycle, and the view model is taken from it in onActivityCreated.
     */
    private val scope = getKoin().getOrCreateScope("SingleQueueScope", named("SINGLE_BOARD_SCOPE"))
    private lateinit var viewModel: SingleQueueDisplayViewModel
    /**
     * Holds the connectivity subscription from onStart until onStop disposes it; each onStart
     * replaces it.
     */
    private var disposable : Disposable? = null
    /**
     * Shared preferences store: login (token, monitorType), languageCode and boardConfig are read
     * here, and boardConfig is written by the config observer.
     */
    val pref = LocalPreferences()
    companion object {
        @JvmStatic
        fun newInstance(): SingleQueueDisplayFragment = SingleQueueDisplayFragment()
    }

    /**
     * A single dialog instance, shown before each config request and dismissed when the board
     * config LiveData emits.
     */
    val loadingDialog = LoadingDialog()

    /**
     * Registered in onStart and unregistered in onStop; ACTION_TIME_TICK is broadcast once a
     * minute, so the date label changes within a minute of midnight while the board is visible.
     */
    private val tickReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            if(p1?.action == Intent.ACTION_TIME_TICK){
                Timber.d("tick tock tick tock...")
                invalidateView()
            }
        }

    }

    /**
     * Formats today's date in the system zone with the medium localized style, using the
     * formatter's default locale unless the saved language is "zh-tw", which selects the Taiwan
     * locale; called on each tick, at startup and after a language change.
     */
    fun invalidateView(){
        val date = LocalDate.now(ZoneId.systemDefault())
        var formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        val lang = LocalPreferences().languageCode
        if (lang == "zh-tw"){
            formatter = formatter.withLocale(Locale.TAIWAN)
        }
        tvDate.text = formatter.format(date)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindScope(scope)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_single_queue_display, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.tag("lifecycle").d("fragment onDestroyView")

    }

    /**
     * The date, the idle palette and any saved config are drawn before the view model exists, so
     * the first frame uses the config kept from an earlier run.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        invalidateView()
        updateUi(false)
        configBoard()
        Timber.tag("lifecycle").d("fragment crated")
        // Must be assigned before the listeners and observers below use it.
        viewModel = scope.getViewModel(this)

        ivCharacter.setOnLongClickListener(object : View.OnLongClickListener{

            override fun onLongClick(p0: View?): Boolean {
                // Picking a language requests the config in that language, switches the activity
                // language, redraws the date and shows the loading dialog; token!! throws if no
                // login or token is stored.
                LanguageDialog().also { dialog ->
                    dialog.onClickSelect = { _, code ->
                        viewModel.requestConfigBoard(token = pref.login?.token!!, languageCode = code)
                        (activity as BaseActivity).setLanguage(code)
                        invalidateView()
                        loadingDialog.show(childFragmentManager,"loading_config")
                    }
                    // Logout asks for confirmation, then finishes the activity and opens the
                    // authentication screen; preferences are not cleared on this path.
                    dialog.onClickLogout = {
                        LogoutDialog{
                            activity?.finish()
                            AuthenticationActivity.open(context)
                        }.show(childFragmentManager,"LogoutDialog")
                    }
                }.show(childFragmentManager,"LanguageDialog")
                return true
            }

        })


        // Observed with the view lifecycle owner, so updates stop once the view is destroyed. For
        // CurrentQueue only the first entry is shown and an empty list blanks both labels; either
        // way the calling palette is applied.
        viewModel.observableEventQueue.observe(this@SingleQueueDisplayFragment.viewLifecycleOwner, Observer {
            if (it is EventQueueState.CurrentQueue) {
                if (it.currentQueue.isNotEmpty()) {
                    val queue = it.currentQueue.first()
                    tvQueueNumber.text = queue.queueNo?.trim()
                    tvNo.text = queue.counterNo
                } else {
                    tvQueueNumber.text = ""
                    tvNo.text = ""
                }
                updateUi(true)
            } else if (it is EventQueueState.CallingQueue) {
                // The calling palette is applied before the text is set, and then both labels fade
                // in over 1000 ms.
                updateUi(true)
                val queue = it.queue
                tvQueueNumber.text = queue.queueNo?.trim()
                tvNo.text = queue.counterNo

                YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .playOn(view!!.findViewById(R.id.tvQueueNumber))

                YoYo.with(Techniques.FadeIn)
                    .duration(1000)
                    .playOn(view!!.findViewById(R.id.tvNo))

            }

        })

        // A ProtocolException is ignored. A failure whose message equals
        // Socket.Event.TOKEN_INVALID shows a warning toast, finishes the activity, clears all
        // stored preferences and opens authentication. Every other failure, and Conneted, does
        // nothing.
        viewModel.observableSocketHandle.observe(viewLifecycleOwner, Observer {
            when(it){
                is SocketHandleState.Fail -> {
                    when(it.throwable){
                        is ProtocolException -> {}
                        else -> {
                            if (it.throwable.message == Socket.Event.TOKEN_INVALID){
                                context?.let { contex ->
                                    Toasty.warning(contex,
                                        it.throwable.message
                                            ?: "Token Expired", Toasty.LENGTH_LONG, true).show()
                                    activity?.finish()
                                    LocalPreferences().clear()
                                    AuthenticationActivity.open(contex)
                                }
                            }
                        }
                    }
                }
                is SocketHandleState.Conneted -> {

                }
            }
        })
        
        // The loading dialog is dismissed even when the value is null; a null value leaves the
        // saved config and the UI unchanged.
        viewModel.observableBoardConfig.observe(viewLifecycleOwner, Observer {
            loadingDialog.dismiss()
            it?.let {
                pref.boardConfig = it
                configBoard()
            }
            
        })
        // The first config request is sent only when a login with a token is stored; otherwise no
        // loading dialog is shown.
        pref.login?.let {
            it.token?.let { token ->
                loadingDialog.show(childFragmentManager,"loading_config")
                viewModel.requestConfigBoard(token = token, languageCode = pref.languageCode)
            }
        }

    }


    /**
     * The version label is always set; the rest runs only when the saved config has a
     * configResponse. An empty counterText or queueText falls back to the string resource.
     * context!! throws if the fragment is detached when the images are loaded.
     */
    private fun configBoard(){
        tvVersion.text = "${BuildConfig.PRE_FIX_VERSION} ${BuildConfig.VERSION_NAME}"
        pref.boardConfig?.configResponse?.let { config ->
            val textBoardLocation = context?.getString(R.string.display_txt_branch) ?: ""
            tvTitleStatusBar.text = "$textBoardLocation ${config.location}"
            tvTitleQueue.setTextColor(parseColor(config.labelHeadColor))
            tvTitleNo.setTextColor(parseColor(config.labelHeadColor))

            if (config.counterText.isNotEmpty()) tvTitleNo.text = config.counterText
            else tvTitleNo.text = resources.getString(R.string.display_txt_counter_no)

            if (config.queueText.isNotEmpty()) tvTitleQueue.text = config.queueText
            else tvTitleQueue.text = resources.getString(R.string.display_txt_queue_number)

            Glide.with(context!!).load(config.backgroundImage).into(ivBackground)
            Glide.with(context!!).load(config.logo).into(ivLogo)
        }
    }

    /**
     * Builds an active palette and an idle palette from resource colors, and a saved config
     * replaces all eight at once. For example, with no config a calling state gives a red card, a
     * gray panel, a white queue number and a text-colored counter number, while the idle state
     * gives a white card, a gray panel and text-colored labels. Nothing happens without a context.
     */
    private fun updateUi(isCalling: Boolean){
        context?.let { context ->
            var bgCalling = ContextCompat.getColor(context, R.color.color_red)
            var bgCurrentQueue = ContextCompat.getColor(context, R.color.color_gray_200)
            var textCalling = ContextCompat.getColor(context, R.color.color_white)
            var textCurrentQueue = ContextCompat.getColor(context, R.color.color_text)

            var bgCurrentCounter = ContextCompat.getColor(context, R.color.color_white)
            var bgQueue = ContextCompat.getColor(context, R.color.color_gray_200)
            var txtCurrentCounter = ContextCompat.getColor(context, R.color.color_text)
            var txtCurrentQueue = ContextCompat.getColor(context, R.color.color_text)

            pref.boardConfig?.configResponse?.let {
                bgCalling = parseColor(it.backgroundActiveCounterColor)
                bgCurrentQueue = parseColor(it.backgroundActiveQueueColor)

                textCalling = parseColor(it.labelActiveCounterColor)
                textCurrentQueue = parseColor(it.labelActiveQueueColor)

                bgCurrentCounter = parseColor(it.backgroundCounterColor)
                bgQueue = parseColor(it.backgroundQueueColor)

                txtCurrentCounter = parseColor(it.labelCounterColor)
                txtCurrentQueue = parseColor(it.labelQueueColor)
            }

            if (isCalling) {
                mcItemQueueParent.setCardBackgroundColor(bgCalling)
                setBackgroundQueue(bgCurrentQueue)
                tvQueueNumber.setTextColor(textCalling)
                tvNo.setTextColor(textCurrentQueue)
            } else {
                mcItemQueueParent.setCardBackgroundColor(bgCurrentCounter)
                setBackgroundQueue(bgQueue)
                tvQueueNumber.setTextColor(txtCurrentCounter)
                tvNo.setTextColor(txtCurrentQueue)
            }
        }

    }
    /**
     * Checks internet reachability on the io scheduler and sets the status icon on the main
     * thread; a null value shows the offline shape, and errors are only logged, which ends the
     * subscription.
     */
    private fun observableNetwork(){
        disposable = ReactiveNetwork.observeInternetConnectivity().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Boolean>{
                override fun accept(hasInternet: Boolean?) {
                    ivStatusBar.setImageResource(
                        if (hasInternet ==  true)
                            R.drawable.shape_online
                        else R.drawable.shape_off_online
                    )
                }

            } , object : Consumer<Throwable>{
                override fun accept(e: Throwable) {
                    Timber.e(e)
                }

            })
    }
    private fun disposableNetwork(){
        disposable?.dispose()
    }

    /**
     * pref.login!! throws when no login is stored. The types "normal", "stock" and "channel" show
     * viewRectangle tinted with the color over the white rectangle shape. Every other value,
     * including the curve variants, "ads" and unknown types, hides it and uses the gray corner
     * shape; "stock_curve", for example, takes the hidden path. The new background resource is set
     * before its GradientDrawable is tinted, so the tint lands on the current drawable.
     */
    private fun setBackgroundQueue(color: Int){
        if (pref.login!!.monitorType == "normal"){
            viewRectangle.visibility = View.VISIBLE
            (viewRectangle.background as GradientDrawable).setColor(color)
            parentQueue.setBackgroundResource(R.drawable.shape_queq_rectangle_white)
            (parentQueue.background as GradientDrawable).setColor(color)
        }else if (pref.login!!.monitorType == "stock_curve"){
            viewRectangle.visibility = View.GONE
            parentQueue.setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
            (parentQueue.background as GradientDrawable).setColor(color)
        }else if (pref.login!!.monitorType == "ads"){
            viewRectangle.visibility = View.GONE
            parentQueue.setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
            (parentQueue.background as GradientDrawable).setColor(color)
        }else if (pref.login!!.monitorType == "stock"){
            viewRectangle.visibility = View.VISIBLE
            (viewRectangle.background as GradientDrawable).setColor(color)
            parentQueue.setBackgroundResource(R.drawable.shape_queq_rectangle_white)
            (parentQueue.background as GradientDrawable).setColor(color)
        }else if (pref.login!!.monitorType == "normal_curve"){
            viewRectangle.visibility = View.GONE
            parentQueue.setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
            (parentQueue.background as GradientDrawable).setColor(color)
        }else if (pref.login!!.monitorType == "channel"){
            viewRectangle.visibility = View.VISIBLE
            (viewRectangle.background as GradientDrawable).setColor(color)
            parentQueue.setBackgroundResource(R.drawable.shape_queq_rectangle_white)
            (parentQueue.background as GradientDrawable).setColor(color)
        }else if (pref.login!!.monitorType == "channel_curve"){
            viewRectangle.visibility = View.GONE
            parentQueue.setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
            (parentQueue.background as GradientDrawable).setColor(color)
        }else {
            viewRectangle.visibility = View.GONE
            parentQueue.setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
            (parentQueue.background as GradientDrawable).setColor(color)
        }
    }


    /**
     * Paired with onStop: the tick receiver and the network subscription are started here and
     * stopped there, before super.onStop.
     */
    override fun onStart() {
        super.onStart()
        context?.registerReceiver(tickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
        observableNetwork()
    }

    override fun onStop() {
        context?.unregisterReceiver(tickReceiver)
        disposableNetwork()
        super.onStop()
    }
}
