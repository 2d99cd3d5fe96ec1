/*
 * Exposes the Hawk key-value store as typed properties. Every getter reads Hawk on each call and
 * every setter writes to it, so separate instances see the same data. Getters return null or a
 * fixed default when nothing is stored. Both clear methods remove login and board state. They
 * differ only in whether the saved LoginRequest is also removed, and both keep the language
 * caches, language versions and download caches.
 */
package com.mivovel.counter.board.util

import com.orhanobut.hawk.Hawk
import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.FullScreen
import com.mivovel.counter.board.data.model.LanguageWrapper
import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.data.model.LoginResponse
import java.util.HashMap

class LocalPreferences {

    companion object {
        private const val BOARD_CONFIG = "com.mivovel.counter.board.data.model.BoardConfigResponse"
        private const val LANGUAGE_CODE = "com.mivovel.counter.board.LANGUAGE_CODE"
        private const val BOARD_TOKEN = "com.mivovel.counter.board.BOARD_TOKEN"
        private const val JSON_LANGUAGE_APP = "com.mivovel.counter.board.JSON_LANGUAGE_APP"
        private const val LANGUAGE_WRAPPER = "com.mivovel.counter.board.LANGUAGE_WRAPPER"
        private const val FULL_SCREEN = "com.mivovel.counter.board.FULL_SCREEN"

        /**
         * This is only a prefix: getLanguageVersion and setLanguageVersion append the upper-cased
         * key, so the key "en" becomes this prefix followed by "EN".
         */
        private const val LANGUAGE_VERSION = "com.mivovel.counter.board.LANGUAGE_VERSION_"

        private const val CACHE_FILE_DOWNLOAD_DATA = "com.mivovel.counter.board.CACHE_FILE_DOWNLOAD_DATA"
        private const val CACHE_DOWNLOAD_FILE_ID = "com.mivovel.counter.board.CACHE_DOWNLOAD_FILE_ID"

    }

    var boardConfig: BoardConfigWrapper?
        get() = Hawk.get(BOARD_CONFIG, null)
        set(boardConfig) {
            Hawk.put(BOARD_CONFIG, boardConfig)
        }

    /**
     * The value is stored under the class's fully qualified name, so renaming or moving
     * LoginRequest changes the key and previously saved values are no longer found.
     */
    var loginRequest: LoginRequest?
        get() = Hawk.get(LoginRequest::class.java.name, null)
        set(loginRequest) {
            Hawk.put(LoginRequest::class.java.name, loginRequest)
        }

    var login: LoginResponse?
        get() = Hawk.get(LoginResponse::class.java.name, null)
        set(login) {
            Hawk.put(LoginResponse::class.java.name, login)
        }

    var boardToken: String?
        get() = Hawk.get(BOARD_TOKEN, null)
        set(token) {
            Hawk.put(BOARD_TOKEN, token)
        }

    /**
     * The getter reads Hawk each time and returns "en" when no code is stored, for example after
     * clear().
     */
    var languageCode: String = "en"
        get() = Hawk.get<String>(LANGUAGE_CODE, null) ?: "en"
        set(languageCode) {
            Hawk.put(LANGUAGE_CODE, languageCode)
            field = languageCode
        }

    /**
     * Returns null when no JSON has been cached.
     */
    var cacheJsonLanguageApp: String? = null
        get() = Hawk.get(JSON_LANGUAGE_APP, null)
        set(jsonData) {
            Hawk.put(JSON_LANGUAGE_APP, jsonData)
            field = jsonData
        }

    /**
     * When nothing is stored, the getter returns a newly built LanguageWrapper, so callers never
     * receive null.
     */
    var cacheLanguageWrapper: LanguageWrapper = LanguageWrapper()
        get() = Hawk.get(LANGUAGE_WRAPPER, LanguageWrapper())
        set(languageWrapper) {
            Hawk.put(LANGUAGE_WRAPPER, languageWrapper)
            field = languageWrapper
        }

    var fullScreen: FullScreen = FullScreen()
        get() = Hawk.get(FULL_SCREEN, FullScreen())
        set(fullScreen) {
            Hawk.put(FULL_SCREEN, fullScreen)
            field = fullScreen
        }

    /**
     * Upper-casing the key means "en" and "EN" read the same entry. Returns an empty string when
     * no version has been saved for that key.
     */
    fun getLanguageVersion(key:String): String {
        val value = "$LANGUAGE_VERSION${key.toUpperCase()}"
        return Hawk.get(value, "")
    }

    fun setLanguageVersion(key:String, version: String) {
        val keyVersion = "$LANGUAGE_VERSION${key.toUpperCase()}"
        Hawk.put(keyVersion, version)
    }

    /**
     * The whole list is stored as a single entry. To change one item, build a new list and assign
     * it back, because assigning replaces every entry.
     */
    var cacheFileDownload: List<FileDownloadWrapper>
        get() = Hawk.get(CACHE_FILE_DOWNLOAD_DATA, emptyList<FileDownloadWrapper>())
        set(fileDownloadData) {
            Hawk.put(CACHE_FILE_DOWNLOAD_DATA, fileDownloadData)
        }

    /**
     * Maps a file id to a flag, stored as one Hawk entry. When nothing is stored, each read
     * returns a new empty HashMap, so changes persist only once the map is assigned back.
     */
    var cacheFileId: HashMap<Int,Boolean>
        get() = Hawk.get(CACHE_DOWNLOAD_FILE_ID, HashMap())
        set(fileId) {
            Hawk.put(CACHE_DOWNLOAD_FILE_ID, fileId)
        }

    /**
     * Removes the board config, login response, token, language code and full-screen state, but
     * keeps the saved LoginRequest. Afterwards languageCode reads "en".
     */
    fun clear() {
        Hawk.delete(BOARD_CONFIG)
        Hawk.delete(LoginResponse::class.java.name)
        Hawk.delete(BOARD_TOKEN)
        Hawk.delete(LANGUAGE_CODE)
        Hawk.delete(FULL_SCREEN)
    }

    /**
     * Does the same as clear() and also removes the stored LoginRequest, so loginRequest reads
     * null afterwards.
     */
    fun clearIncludeUsername() {
        Hawk.delete(BOARD_CONFIG)
        Hawk.delete(LoginResponse::class.java.name)
        Hawk.delete(LoginRequest::class.java.name)
        Hawk.delete(BOARD_TOKEN)
        Hawk.delete(LANGUAGE_CODE)
        Hawk.delete(FULL_SCREEN)
    }
}
