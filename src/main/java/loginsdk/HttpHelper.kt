/*
 * Sends JSON POST requests with HttpURLConnection and reports errors in batches. A caller opens a
 * connection, writes the body, then reads the response, which blocks and so belongs off the main
 * thread; only the outcome is posted to mainHandler. Reporter collects entries under its lock, and
 * upload swaps them out and sends them as one array on a new thread.
 */
package loginsdk

import android.os.Handler
import android.os.Looper

import com.netease.nis.basesdk.Logger
import com.netease.nis.quicklogin.e

import org.json.JSONArray
import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** POSTs JSON and hands the answer back on the main thread. */
object HttpHelper {
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A null map gives "{}"; mapOf("token" to "a") gives {"token":"a"}.
     */
    fun toJson(params: Map<String, String>?): String = JSONObject(params.orEmpty()).toString()

    fun openConnection(url: String?, headers: Map<String, String>?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("Content-Type", "application/json")
            // Set after Content-Type, so a caller's own Content-Type header replaces the default.
            headers?.forEach(this::setRequestProperty)
        }

    fun writeBody(connection: HttpURLConnection, body: String) {
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }

    fun readResponse(connection: HttpURLConnection, callback: e?) {
        val code = connection.responseCode
        if (code == HttpURLConnection.HTTP_OK) {
            // Only 200 counts as success; any other code, even 201, goes to FailureTask, with the
            // code given both as the number and inside the message text.
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            mainHandler.post { callback?.onSuccess(body) }
        } else {
            mainHandler.post(FailureTask(callback, "preCheck 请求失败:" + code, code))
        }
    }
}

/** Tells the callback a request failed. */
class FailureTask(val callback: e?, val message: String, val code: Int) : Runnable {
    override fun run() {
        callback?.onError(code, message)
    }
}

/** Holds the SDK's one error reporter. */
object ReportHolder {
    val reporter = Reporter()
}

/** Keeps error reports and uploads them to [url] as one JSON array. */
class Reporter {
    var url: String? = null
    private var entries = JSONArray()

    @Synchronized
    fun record(type: String, code: String, method: String, detail: String?, errorCode: Int, requestId: String?, extra: String) {
        entries.put(JSONObject(mapOf(
            "type" to type, "code" to code, "method" to method, "detail" to detail,
            "errorCode" to errorCode, "requestId" to requestId, "extra" to extra
        )))
    }

    fun upload() {
        // Swapping in a new array under the lock sends records made during the upload with the
        // next batch; the taken batch is not put back if sending throws.
        val body = synchronized(this) { entries.also { entries = JSONArray() } }.toString()
        // No caller waits on the network.
        thread {
            try {
                val connection = HttpHelper.openConnection(url, null)
                HttpHelper.writeBody(connection, body)
                Logger.i("report upload: " + connection.responseCode)
                connection.disconnect()
            } catch (e: Exception) {
                Logger.e("report upload failed: " + e.message)
            }
        }
    }
}
