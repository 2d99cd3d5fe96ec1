/*
 * Handles sign-in and language loading for the board. It logs in through the repository, saves the
 * request, response, board token and board config to local preferences, and loads the list of
 * display languages and each language's strings into Restring. Screens watch four LiveData
 * streams: login state (loading, success or failure), the field the server rejected, the language
 * list, and a flag marking when a language fetch has finished. Every coroutine here is launched
 * with one shared exception handler, so a thrown error ends as a Fail state with loading cleared.
 * signInAuto reuses saved preferences to skip or replay the login.
 */
package com.mivovel.counter.board.presentation.ui.auth

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.mivovel.counter.board.data.model.LanguageDisplay
import com.mivovel.counter.board.data.model.LanguageResponse
import com.mivovel.counter.board.data.model.LanguageWrapper
import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.data.model.ResponseCode
import com.mivovel.counter.board.data.repository.AuthRepository
import com.mivovel.counter.board.util.LocalPreferences
import dev.b3nedikt.restring.Restring
import io.reactivex.disposables.Disposable
import java.net.UnknownHostException
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Network calls run on Dispatchers.IO inside withContext, and the results are handled back on the
 * viewModelScope dispatcher, which is why LiveData values can be set directly there.
 */
class AuthenticationViewModel(application: Application, private val repository: AuthRepository) :
    AndroidViewModel(application) {

    /**
     * Shared store for everything this class saves; signInAuto later reads back the login and
     * request saved by requestLogin.
     */
    private val localPref = LocalPreferences()
    private val context: Context = application
    private val gson = Gson()
    private var disposable: Disposable? = null
    private val _observableLogin = MutableLiveData<LoginState>()
    val observableLogin: LiveData<LoginState>
        get() = _observableLogin
    private val _observableLanguage = MutableLiveData<LanguageWrapper>()
    val observableLanguage: LiveData<LanguageWrapper>
        get() = _observableLanguage
    private val _observableLoginFail = MutableLiveData<String>()
    val observableLoginFail: LiveData<String>
        get() = _observableLoginFail
    private val _observableFetchLanguageApp = MutableLiveData<Boolean>()

    /**
     * Set false as a language fetch starts and posted true when it ends, so a screen can wait for
     * the languages before moving on.
     */
    val observableFetchLanguageApp: LiveData<Boolean>
        get() = _observableFetchLanguageApp
    var isRestartApp: Boolean = false


    /**
     * Shared by every launch here, so an uncaught exception from a login, board-config or language
     * coroutine ends in the same place. postValue is delivered later while value is set at once,
     * so observers get Fail first and then the cleared loading flag.
     */
    private val handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception)
            _observableLogin.postValue(LoginState.LoginLoading(false))
            _observableLogin.value = LoginState.Fail(exception)
        }
    }

    /**
     * On a success code the request, response and board token are saved, and a nested coroutine
     * loads the board config with the returned token. Code 9001 publishes the field the server
     * marked incorrect. Any other code, or an HTTP error, only clears the loading flag.
     */
    fun requestLogin(request: LoginRequest) {
        viewModelScope.launch(handler) {
            _observableLogin.postValue(LoginState.LoginLoading(true))
            val response = withContext(Dispatchers.IO) {
                repository.connectApiLogin(request)
            }

            if (response.isSuccessful) {
                response.body()?.let {
                    when (it.code) {
                        ResponseCode.SUCCESS -> {
                            localPref.loginRequest = request
                            localPref.login = response.body()
                            localPref.boardToken = request.board_token
                            // This coroutine runs on its own, so the loading flag below is cleared
                            // before the config arrives. LoginSuccess is sent only if the config
                            // call succeeds, and it carries the login body rather than the config.
                            viewModelScope.launch(handler){
                                val boardConfig = withContext(Dispatchers.IO) {
                                    // A missing language code is sent as an empty string.
                                    repository.loadBoardConfig(it.token, request.language_code.orEmpty())
                                }
                                if (boardConfig.isSuccessful) {
                                    boardConfig.body()?.let {
                                        localPref.boardConfig = it
                                        // The stored full-screen object is read, only its flag is
                                        // changed, and then it is written back, so any other
                                        // fields it holds are kept.
                                        val fullScreen = localPref.fullScreen
                                        fullScreen.isFullScreen = it.configResponse.isfullScreen
                                        localPref.fullScreen = fullScreen
                                    }
                                    _observableLogin.value = LoginState.LoginSuccess(it)
                                }
                            }

                        }
                        "9001" -> {
                            _observableLoginFail.value = it.incorrectField
                        }
                        else -> {
                        }
                    }
                }
                _observableLogin.postValue(LoginState.LoginLoading(false))

            } else {
                _observableLogin.postValue(LoginState.LoginLoading(false))

            }
        }
    }

    /**
     * Downloads the language index, caches and publishes its code-name pairs, then fetches each
     * language's string file in turn and installs it through setString. The done flag is posted
     * only after every file has been handled.
     */
    fun fetchLanguageDisplay() {
        _observableFetchLanguageApp.value = false
        viewModelScope.launch(handler) {
            _observableLogin.postValue(LoginState.LoginLoading(true))
            val response =
                withContext(Dispatchers.IO) {
                    repository.fetchLanguageDisplay("https://static.langcdn.example/lang/cs/board/cs_board_language.json")
                }
            if (response.isSuccessful) {
                val languageDisplay =
                    gson.fromJson(response.body(), LanguageDisplay::class.java)
                // If the body parses to null or has no lang list, the result is an empty wrapper,
                // and that empty list is still written to the cache.
                val list = languageDisplay?.lang?.map {
                    LanguageResponse(it.languageCode, it.languageName)
                }
                localPref.cacheLanguageWrapper = LanguageWrapper(list ?: emptyList())

                _observableLanguage.value = LanguageWrapper(list ?: emptyList())

                // Each download waits for the one before it. A null body skips that language and
                // does not stop the rest.
                languageDisplay?.lang?.forEach {
                    val result = withContext(Dispatchers.IO) {
                        repository.fetchLanguageDisplay(it.link)
                    }
                    val json = result.body()
                    json?.let { it1 ->
                        setString(
                            it.languageCode,
                            it.version,
                            it1
                        )

                    }
                }
            } else {
                // An HTTP error publishes null to observers and leaves the cached list as it was.
                _observableLanguage.value = null
            }
            _observableLogin.postValue(LoginState.LoginLoading(false))
            _observableFetchLanguageApp.postValue(true)
        }
    }

    /**
     * Same as fetchLanguageDisplay, except that the fetch-done flag is posted before the
     * per-language strings are downloaded.
     */
    fun loadLanguageDisplay() {
        _observableFetchLanguageApp.value = false
        viewModelScope.launch(handler) {
            // An HTTP error emits null instead of throwing, so collect still runs and produces an
            // empty language list.
            flow {
                _observableLogin.postValue(LoginState.LoginLoading(true))
                val result =
                    withContext(Dispatchers.IO) {
                        repository.fetchLanguageDisplay("https://static.langcdn.example/lang/cs/board/cs_board_language.json")
                    }
                if (result.isSuccessful) {
                    emit(result.body())
                } else {
                    emit(null)
                }
            }.retryWhen { cause, _ ->
                // Retry after a short delay while the host cannot be resolved
                if (cause is UnknownHostException) {
                    // Waits 3000 ms before each new attempt, with no limit on the number of
                    // attempts. Any other exception goes on to the shared handler.
                    delay(3000)
                    return@retryWhen true
                } else {
                    return@retryWhen false
                }
            }.collect { json ->
                _observableLogin.postValue(LoginState.LoginLoading(false))
                _observableFetchLanguageApp.postValue(true)
                // Gson returns null for null input, so an HTTP error leads to the empty-list
                // fallback below.
                val languageDisplay = gson.fromJson(json, LanguageDisplay::class.java)
                val list = languageDisplay?.lang?.map {
                    LanguageResponse(it.languageCode, it.languageName)
                }
                localPref.cacheLanguageWrapper = LanguageWrapper(list ?: emptyList())
                _observableLanguage.value = LanguageWrapper(list ?: emptyList())

                languageDisplay?.lang?.forEach {
                    val result = withContext(Dispatchers.IO) {
                        repository.fetchLanguageDisplay(it.link)
                    }
                    result.body()?.let { json ->
                        setString(
                            it.languageCode ,it.version,  json
                        )
                    }

                }
            }
        }
    }

    /**
     * Expects a JSON object whose top-level values, except version_name, are string maps. These
     * are merged into one flat map for the locale. For example, with
     * {"a":{"x":"1"},"b":{"x":"2"}}, key x keeps the value from whichever group is read later. The
     * version is saved only after the whole file has parsed.
     */
    private fun setString(languageCode: String, version: String, json: String) {
        try {
            val map = gson.fromJson(json, Map::class.java) as Map<*, *>
            localPref.setLanguageVersion(languageCode, version)
            val stringMap = HashMap<String, String>()
            for (any in map.keys) {
                if (any != "version_name" && map.containsKey(any)) {
                    Timber.d("key: $any ${map[any]}")
                    map[any]?.let { strings ->
                        val json1 = strings as Map<String, String>
                        for ((key, value) in json1) {
                            stringMap[key] = value
                        }
                    }
                }
            }
            Restring.putStrings(Locale(languageCode), stringMap)
        } catch (e: JsonSyntaxException) {
            // For malformed JSON, a Fail state is published, and neither the version nor the
            // strings are stored for that language.
            _observableLogin.value = LoginState.Fail(e)
        }
    }

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    /**
     * If a login response is saved, success is published at once with no network call. Otherwise,
     * if a saved request exists, the login is replayed. If neither is saved, nothing is emitted.
     */
    fun signInAuto() {
        val login = localPref.login
        if (login != null) {
            _observableLogin.value = LoginState.LoginSuccess(login)
        } else {
            val loginRequest = localPref.loginRequest
            if (loginRequest != null) {
                requestLogin(loginRequest)
            }
        }
    }

}
