/*
 * Wraps the display-side board service calls: banner and sound resource lists, board configuration
 * and single file download details. Each takes the caller's staff token and returns the raw
 * Retrofit Response without retries or error mapping.
 */
package com.mivovel.counter.board.data.repository

import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.model.RequestBoardConfig
import com.mivovel.counter.board.data.model.RequestFileDownload
import com.mivovel.counter.board.data.remote.ApiService
import retrofit2.Response

class DisplayRepository(private val serviceApi: ApiService) {

    suspend fun requestAdsBanner(token: String): Response<FileResourceResponse> {
        return serviceApi.api.requestAdsBanner(token)
    }

    suspend fun requestSound(token: String): Response<FileResourceResponse> {
        return serviceApi.api.requestSound(token)
    }

    suspend fun loadBoardConfig(token: String, languageCode: String): Response<BoardConfigWrapper> {
        return serviceApi.api.loadConfigBoard(token, RequestBoardConfig(language_code = languageCode))
    }

    suspend fun requestFileDownload(token: String, fileId: Int): Response<FileDownloadWrapper> {
        // The file id goes in a RequestFileDownload body and the token goes in the header.
        return serviceApi.api.requestFileDownload(token, RequestFileDownload(fileId))
    }
}
