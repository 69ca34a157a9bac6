/*
 * Adapts OkHttp to the downloader library's HttpClient interface, holding at most one open
 * Response between connect and close. connect closes any earlier response, builds a ranged
 * request, and runs it on NetworkModule.downloadClient(); on a timeout or connection failure it
 * repeats the same request once on downloadDohClient(). The getters then read status, headers and
 * body from the stored response, returning 0, -1, null or an empty map when there is none. clone
 * gives a fresh instance with no response.
 */
package com.ixvitec.online.download

import com.downloader.httpclient.HttpClient
import com.downloader.request.DownloadRequest
import com.ixvitec.online.core.config.ConfigFailureClassifier
import com.ixvitec.online.core.config.ConfigFailureType
import com.ixvitec.online.network.NetworkModule
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OkHttpDownloadClient : HttpClient {
    private var response: Response? = null

    override fun clone(): HttpClient = OkHttpDownloadClient()

    override fun connect(request: DownloadRequest) {
        // Releases the previous response before the field is overwritten, so its connection is not
        // left open.
        close()
        val httpRequest = buildRequest(request)
        response = try {
            execute(NetworkModule.downloadClient(), request, httpRequest)
        } catch (e: IOException) {
            val type = ConfigFailureClassifier.classify(throwable = e)
            if (type == ConfigFailureType.TIMEOUT || type == ConfigFailureType.CONNECTION) {
                execute(NetworkModule.downloadDohClient(), request, httpRequest)
            } else {
                throw e
            }
        }
    }

    private fun execute(
        client: OkHttpClient,
        request: DownloadRequest,
        httpRequest: Request,
    ): Response {
        // newBuilder copies the base client's settings, so these per-request timeouts in
        // milliseconds leave the shared client unchanged; with redirects off, a 3xx status is
        // returned as is.
        return client.newBuilder()
            .connectTimeout(request.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(request.readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .build()
            .newCall(httpRequest)
            .execute()
    }

    override fun close() {
        response?.close()
        response = null
    }

    override fun getResponseCode(): Int = response?.code ?: 0

    override fun getInputStream(): InputStream =
        response?.body?.byteStream() ?: throw IOException("No response body")

    override fun getErrorStream(): InputStream? {
        val resp = response ?: return null
        return if (!resp.isSuccessful) resp.body?.byteStream() else null
    }

    override fun getResponseHeader(name: String): String? = response?.header(name)

    /**
     * Falls back to -1 when there is no response, or the header is missing or not a number.
     */
    override fun getContentLength(): Long =
        response?.header("Content-Length")?.toLongOrNull() ?: -1L

    override fun getHeaderFields(): Map<String, List<String>> =
        response?.headers?.toMultimap() ?: emptyMap()

    private fun buildRequest(request: DownloadRequest): Request {
        // Always sent, so a fresh download asks for bytes=0- and one resumed after 1048576 bytes
        // asks for bytes=1048576-; Locale.ENGLISH keeps the digits ASCII.
        val rangeValue = String.format(
            Locale.ENGLISH,
            "bytes=%d-",
            request.downloadedBytes
        )
        val requestBuilder = Request.Builder()
            .url(request.url)
            .header("User-Agent", request.userAgent)
            .header("Range", rangeValue)

        // addHeader appends, so a key listed with two values is sent twice instead of the second
        // replacing the first.
        request.headers?.forEach { (key, values) ->
            values.forEach { value ->
                requestBuilder.addHeader(key, value)
            }
        }

        return requestBuilder.build()
    }
}
