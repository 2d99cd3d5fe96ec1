/*
 * Fetches the advertising file list for a display board, either reusing the list cached on the
 * view model or requesting a fresh one, then makes sure each MP4 advertisement is present in the
 * extraction folder. Everything runs inside one cold flow, so the request, the checks and the
 * per-file downloads all happen when requestAdsBanner collects it. The single emitted response
 * then triggers model.requestSound. State is shared through the view model, whose adsFileResource
 * cache, downloadAdsComplete flag and download-state observable are written here.
 */
package com.mivovel.counter.board.presentation.ui.display.standard

import com.mivovel.counter.board.data.model.EventAds
import com.mivovel.counter.board.data.model.FileDownloadWrapper
import com.mivovel.counter.board.data.model.FileResourceResponse
import com.mivovel.counter.board.data.model.ResponseCode
import com.mivovel.counter.board.data.state.ProcessDownloadState
import com.mivovel.counter.board.util.AdsType
import com.mivovel.counter.board.util.FileType
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.withContext
import org.apache.commons.io.FilenameUtils
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import timber.log.Timber

internal class AdsBannerRequest(val model: DisplayBoardViewModel, val isReset: Boolean) {

    suspend fun requestAdsBanner() {

        val advertiseFlow = flow {
            val adsResponse: Response<FileResourceResponse> = withContext(Dispatchers.IO) {
                // The cached list is reused only when one exists and isReset is false; it is
                // wrapped in a successful Response so the checks below treat both sources alike.
                if (model.adsFileResource != null && !isReset) {
                    Timber.d("not request")
                    Response.success(model.adsFileResource)
                } else {
                    Timber.d("new request")
                    model.displayRepository.requestAdsBanner(model.token)
                }
            }

            // An unsuccessful response or a null or empty file list clears the cache and
            // downloadAdsComplete, then reports Done with no data, so the next call requests
            // again.
            if (!adsResponse.isSuccessful || adsResponse.body()?.lstFile.isNullOrEmpty()
            ) {
                EventBus.getDefault().post(EventAds.Finish)
                model.adsFileResource = null
                model.downloadAdsComplete = false
                model._observableProcessDownloadState.value =
                    ProcessDownloadState.Done(null, true)
            } else {
                // Caching happens before the code check, so a body whose code is not SUCCESS is
                // still kept and reused on later calls without reset.
                model.adsFileResource = adsResponse.body()
                val data = adsResponse.body()

                if (data != null && data.code == ResponseCode.SUCCESS) {
                    EventBus.getDefault().post(EventAds.Finish)

                    // The check for any ADS file is made against the whole list on every pass, so
                    // it gives the same answer for each file: either ADS MP4 files are handled, or
                    // each file in turn marks the download complete and publishes Done with the
                    // data and the model's own isReset.
                    data.lstFile.forEach { file ->
                        if (data.lstFile.filter { it.fileType == FileType.ADS }.isNotEmpty()) {
                            when (file.fileType) {
                                FileType.ADS -> {
                                    // Only ADS files whose extension, lowercased with the default
                                    // locale, equals AdsType.MP4 are processed; other extensions
                                    // are skipped.
                                    when (FilenameUtils.getExtension(file.fileSource)
                                        .lowercase(
                                            Locale.getDefault()
                                        )) {
                                        AdsType.MP4 -> {
                                            // A local file counts as present when its name
                                            // contains fileSource, ignoring case; listFiles
                                            // returning null is treated as absent.
                                            val isFileExit = model.dirExtractFile.listFiles()
                                                ?.firstOrNull {
                                                    it.name.contains(
                                                        file.fileSource,
                                                        true
                                                    )
                                                }
                                            model.downloadAdsComplete = false

                                            // Missing files are downloaded on the IO dispatcher
                                            // and a successful body is handed to sendFileDownload;
                                            // an unsuccessful response is not retried here.
                                            if (isFileExit == null) {
                                                val fileResponse: Response<FileDownloadWrapper> =
                                                    withContext(Dispatchers.IO) {
                                                        DisplayBoardAdsFileDownload(file, data, model).run { invoke() }
                                                    }

                                                if (fileResponse.isSuccessful && data.code == ResponseCode.SUCCESS) {

                                                    fileResponse.body()
                                                        ?.let { model.sendFileDownload(it) }
                                                }
                                            } else {
                                                // Files already on disk skip the download and are
                                                // reported to the progress listener straight away
                                                // with their path.
                                                model.progressDownloadListener.onSuccess(
                                                    file.fileId,
                                                    isFileExit.absolutePath
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            //Done download
                            model.downloadAdsComplete = true
                            model._observableProcessDownloadState.value =
                                ProcessDownloadState.Done(data, model.isReset)
                        }
                    }
                }
            }

            // One response is emitted per run, whichever branch was taken above.
            emit(adsResponse)
        }.retryWhen { cause, _ ->
            Timber.e(cause)
            // Each UnknownHostException waits 3000 ms and reruns the whole flow block, so the
            // request is repeated; any other exception is not retried and propagates out of
            // requestAdsBanner.
            when (cause) {
                is UnknownHostException -> {
                    delay(3000)
                    true
                }

                else -> false
            }
        }

        // The collector runs once per completed run, so sound is requested only after the ad list
        // has been processed.
        advertiseFlow.collect {
            model.requestSound()
        }
    }
}
