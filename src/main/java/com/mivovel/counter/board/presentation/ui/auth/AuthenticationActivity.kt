/*
 * Runs the login screen: it asks for storage and boot permissions, then lets the user sign in with
 * a name, password and board token, or signs in automatically, through an AuthenticationViewModel
 * taken from a Koin scope bound to this activity. The view model reports back through LiveData.
 * The login state drives the loading dialog, navigation and error alerts, while field failures
 * highlight the matching input. A language code held in onCreate is changed by the language
 * dialog, applied again when language data arrives, and sent with each login request. A
 * connectivity indicator is subscribed in onStart and dropped in onStop.
 */
package com.mivovel.counter.board.presentation.ui.auth

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.Observer

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.gson.JsonSyntaxException
import com.mivovel.counter.board.BuildConfig
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.presentation.ui.BaseActivity
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.presentation.ui.dialog.AlertMessageDialog
import com.mivovel.counter.board.presentation.ui.dialog.LanguageSmallDialog
import com.mivovel.counter.board.presentation.ui.dialog.LoadingDialog
import com.mivovel.counter.board.util.Auth
import com.mivovel.counter.board.util.getLanguageName
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException

import kotlinx.android.synthetic.main.activity_authentication.*

import org.koin.android.ext.android.getKoin
import org.koin.androidx.scope.bindScope
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

import timber.log.Timber

class AuthenticationActivity : BaseActivity() {
    /**
     * Koin scope with id authScope; onCreate binds it to this activity's lifecycle, and it
     * supplies the view model below.
     */
    private val scope = getKoin().getOrCreateScope("authScope", named("AUTH_SCOPE"))
    /**
     * Permission request subscription, disposed in onDestroy.
     */
    private var disposable: Disposable? = null
    /**
     * Connectivity subscription, created again in each onStart and disposed in each onStop.
     */
    private var disposableNetwork: Disposable? = null
    /**
     * Holds the latest permission result from the request made in onCreate.
     */
    private var isGranted = false

    companion object {
        @JvmStatic
        fun open(context: Context?) {
            // Does nothing when context is null.
            context?.startActivity(Intent(context, AuthenticationActivity::class.java))
        }
    }

    /**
     * Resolved from the auth scope on first access, which in this class happens in onCreate after
     * bindScope.
     */
    val viewModel: AuthenticationViewModel by lazy {
        scope.getViewModel<AuthenticationViewModel>(this, AuthenticationViewModel::class)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        bindScope(scope)
        val rxPermissions = RxPermissions(this)
        // Non-cancelable, so the user cannot dismiss it while a login is running; the isAdded
        // checks below keep it from being shown twice or dismissed while it is not showing.
        var loadingDialog = LoadingDialog()
        loadingDialog.isCancelable = false

        // The language dialog, the language observer, the permission callback and the login button
        // all capture this local, so each of them sees the latest selection.
        var language = localPref.languageCode
        btnLanguage.text = getLanguageName()?.localName ?: ""
        btnLanguage.setOnClickListener {
            // Choosing a language applies it at once, keeps it for later login requests and
            // refreshes the button label.
            LanguageSmallDialog(onClickSelect = { _, lang ->
                setLanguage(lang)
                language = lang
                btnLanguage.text = getLanguageName()?.localName ?: ""
            }).show(
                supportFragmentManager,
                "LanguageDialog"
            )
        }
        tvVersion.text = "${BuildConfig.PRE_FIX_VERSION} ${BuildConfig.VERSION_NAME}"
        viewModel.fetchLanguageDisplay()
        viewModel.observableLogin.observe(this, Observer { state ->
            state?.let {
                when (state) {
                    is LoginState.LoginLoading -> {
                        if (state.isLoading) {
                            if (!loadingDialog.isAdded)
                                loadingDialog.show(supportFragmentManager, "LoginLoading")
                        } else {
                            if (loadingDialog.isAdded)
                                loadingDialog.dismiss()
                        }
                    }
                    is LoginState.LoginSuccess -> {
                        // Finishing removes this screen, so back navigation from the main screen
                        // does not return here.
                        MainActivity.open(this)
                        finish()
                    }
                    is LoginState.RestartApp -> {
                        Timber.d("RestartApp")
                    }
                    is LoginState.Fail -> {
                        // Only network lookup failures and malformed JSON show a dialog; any other
                        // throwable type is ignored.
                        when (state.throwable) {
                            is UnknownHostException -> {
                                AlertMessageDialog(
                                    image = R.drawable.ic_charecter_emty,
                                    title = resources.getString(R.string.alert_txt_network_disconnect),
                                ).apply {
                                    setOnSetClickConfirm { }
                                }.show(supportFragmentManager, "AlertMessageDialog")
                            }

                            is JsonSyntaxException -> {
                                // The message is the localized prefix, a colon, then the
                                // exception's own message.
                                AlertMessageDialog(
                                    image = R.drawable.ic_character_alert_message,
                                    title = "",
                                    message = "${
                                        getString(R.string.txt_syntax_json_error)
                                    }: ${state.throwable.message}"
                                ).show(supportFragmentManager, "json_error_dialog")
                            }
                        }
                    }
                }
            }
        })
        // Emits a field key; besides the generic alert, the matching input is marked, and any key
        // other than the username or password key marks the board token field.
        viewModel.observableLoginFail.observe(this, Observer {
            AlertMessageDialog(
                title = resources.getString(R.string.alert_txt_title_message_login_fail),
                message = resources.getString(R.string.alert_txt_sub_message_login_fail),
            ).show(supportFragmentManager, "AlertMessageDialog")
            showEditTextFail(it)
        })
        // When language data arrives, the label is refreshed and the selected code is applied
        // again.
        viewModel.observableLanguage.observe(this, Observer {
            it?.let {
                btnLanguage.text = getLanguageName()?.localName ?: ""
                Timber.d("chane lang: $language")
                setLanguage(language)
            }
        })
        // Login is only wired up once the requested permissions are granted
        disposable = rxPermissions
            .request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
            )
            .subscribe { granted ->
                isGranted = granted
                // The language is applied whether or not permission was granted.
                setLanguage(language)
                // If permission is refused, the login button gets no click listener and auto
                // sign-in is never attempted.
                if (granted) {
                    // The button's enabled state follows the language fetch result, and each true
                    // value also starts an automatic sign-in.
                    viewModel.observableFetchLanguageApp.observe(this, {
                        btnLogin.isEnabled = it
                        if (it) {
                            viewModel.signInAuto()
                        }
                    })
                    btnLogin.setOnClickListener {
                        // Clears earlier error markers first, so only the current validation
                        // failures stay highlighted.
                        setDefaultEditText()
                        submitLogin(language)
                    }
                }
            }
    }

    fun submitLogin(lang: String) {
        val name = editTextName.text.toString().trim()
        val password = editTextPassword.text.toString().trim()
        // The board token is upper-cased, so "ab12" is sent as "AB12".
        val boardToken = editTextBoardToken.text.toString().trim().toUpperCase()
        // A request is sent only when all three values contain text other than whitespace.
        if (isNotEmptyOrNotBlank(name) && isNotEmptyOrNotBlank(password) && isNotEmptyOrNotBlank(
                boardToken
            )
        ) {
            viewModel.requestLogin(
                LoginRequest(
                    login_name = name,
                    password = password,
                    board_token = boardToken,
                    language_code = lang
                )
            )
        } else {
            // Each blank field is marked on its own; with an empty name and token, both are
            // highlighted and the password is not.
            if (!isNotEmptyOrNotBlank(name)) {
                showEditTextFail(Auth.USERNAME_FAIL)
            }
            if (!isNotEmptyOrNotBlank(password)) {
                showEditTextFail(Auth.PASSWORD_FAIL)
            }
            if (!isNotEmptyOrNotBlank(boardToken)) {
                showEditTextFail(Auth.BOARD_TOKEN_FAIL)
            }
        }
    }

    /**
     * Restores the normal background and removes the trailing error icon on all three fields.
     */
    fun setDefaultEditText() {
        editTextName.setBackgroundResource(R.drawable.shape_corners_edit_text)
        editTextPassword.setBackgroundResource(R.drawable.shape_corners_edit_text)
        editTextBoardToken.setBackgroundResource(R.drawable.shape_corners_edit_text)
        editTextName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        editTextPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        editTextBoardToken.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * Marks one field with the error background and a fail icon at its end; the else branch covers
     * the board token key and any unrecognized key.
     */
    private fun showEditTextFail(it: String) {
        when (it) {
            Auth.USERNAME_FAIL -> {
                editTextName.setBackgroundResource(R.drawable.shape_corners_edit_text_fail)
                editTextName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_fail, 0)
            }

            Auth.PASSWORD_FAIL -> {
                editTextPassword.setBackgroundResource(R.drawable.shape_corners_edit_text_fail)
                editTextPassword.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_fail,
                    0
                )
            }

            else -> {
                editTextBoardToken.setBackgroundResource(R.drawable.shape_corners_edit_text_fail)
                editTextBoardToken.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_fail,
                    0
                )
            }
        }
    }

    /**
     * True only for text with at least one non-whitespace character, so "" and "  " both give
     * false.
     */
    private fun isNotEmptyOrNotBlank(txt: String): Boolean {
        return txt.isNotEmpty() && !txt.isBlank()
    }

    private fun observableNetwork() {
        // Connectivity checks run on the io scheduler and results arrive on the main thread, where
        // the status image switches between the online and offline shapes; errors are only logged.
        disposableNetwork = ReactiveNetwork.observeInternetConnectivity()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                ivNetworkStatus.setImageResource(if (it) R.drawable.shape_online else R.drawable.shape_off_online)
            }, { Timber.e(it) })
    }
    override fun onStart() {
        super.onStart()
        // Starts a new connectivity subscription each time the activity becomes visible.
        observableNetwork()
    }
    override fun onStop() {
        super.onStop()
        // Stops the connectivity checks while the screen is not visible.
        disposableNetwork?.dispose()
    }

    override fun onDestroy() {
        // Ends the permission subscription before the superclass teardown.
        disposable?.dispose()
        super.onDestroy()
    }
}
