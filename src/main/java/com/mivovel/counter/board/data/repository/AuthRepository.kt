/*
 * Passes login, board configuration and language requests straight to the lazily built ServiceApi,
 * returning the Retrofit Response unchanged so callers check success and body themselves.
 */
package com.mivovel.counter.board.data.repository

import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.LanguageWrapper
import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.data.model.LoginResponse
import com.mivovel.counter.board.data.model.RequestBoardConfig
import com.mivovel.counter.board.data.remote.ApiService
import retrofit2.Response

class AuthRepository(private val serviceApi: ApiService) {

    suspend fun connectApiLogin(loginRequest: LoginRequest): Response<LoginResponse> {
        // The first call through serviceApi.api builds the Retrofit client.
        return serviceApi.api.login(loginRequest)
    }

    suspend fun loadBoardConfig(token: String, languageCode: String): Response<BoardConfigWrapper> {
        // The language code is sent as language_code in the request body.
        return serviceApi.api.loadConfigBoard(token, RequestBoardConfig(language_code = languageCode))
    }

    suspend fun requestLanguage(): Response<LanguageWrapper> {
        return serviceApi.api.requestLanguage(token = "BuildConfig.SystemToken")
    }

    /**
     * The URL is absolute, so it can point outside the board service base URL.
     */
    suspend fun fetchLanguageDisplay(url: String): Response<String> {
        return serviceApi.api.fetchLanguageDisplay(url)
    }
}
