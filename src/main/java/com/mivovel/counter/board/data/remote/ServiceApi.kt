/*
 * Declares the board service HTTP endpoints as suspend Retrofit calls returning Response, so HTTP
 * error codes arrive inside the Response while network failures are thrown. Most signage calls
 * carry the staff token in a header; the language endpoints use a different header or a full URL.
 */
package com.mivovel.counter.board.data.remote

import com.mivovel.counter.board.data.model.BoardConfigWrapper
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.model.LanguageWrapper
import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.data.model.LoginResponse
import com.mivovel.counter.board.data.model.RequestBoardConfig
import com.mivovel.counter.board.data.model.RequestFileDownload
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface ServiceApi {
    @POST("CS_BoardMonitor/Authen/reqLogin")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Only this call sets the Content-Type header explicitly.
     */
    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("CS_BoardMonitor/Signage/reqMonitorDetail")
    suspend fun loadConfigBoard(@Header("X-QueQCounterService-StaffToken") token: String, @Body body: RequestBoardConfig): Response<BoardConfigWrapper>

    @POST("CS_BoardMonitor/Signage/ReqAdsBanner")
    suspend fun requestAdsBanner(@Header("X-QueQCounterService-StaffToken") token: String): Response<FileResourceResponse>

    @POST("CS_BoardMonitor/Signage/ReqSound")
    suspend fun requestSound(@Header("X-QueQCounterService-StaffToken") token: String): Response<FileResourceResponse>

    @POST("CS_BoardMonitor/Signage/ReqFileDownload")
    suspend fun requestFileDownload(@Header("X-QueQCounterService-StaffToken") token: String, @Body request: RequestFileDownload): Response<FileDownloadWrapper>

    @Deprecated("")
    @POST("QueqPortal/Master/ReqLanguage")
    suspend fun requestLanguage(@Header("X-QueqPortal-SystemToken") token: String): Response<LanguageWrapper>

    @GET
    suspend fun fetchLanguageDisplay(@Url url: String): Response<String>
}
