/*
 * Formats ad steps into log lines under one tag and turns ad events into flat maps for the host's
 * sink. AdLogger only writes to the Android log, while every public method of AdEventReporter goes
 * through send.
 */
package ads.bridge

import android.util.Log

/** Logs each ad step. */
class AdLogger {
    fun logError(code: Int, adType: String, action: String, codeId: String, message: String) {
        Log.e("GromoreAdsPlugin", "[$adType][$action][$codeId] 失败($code): $message")
    }

    fun logSuccess(adType: String, action: String, codeId: String, message: String) {
        Log.i("GromoreAdsPlugin", "[$adType][$action][$codeId] $message")
    }
}

/** Sends ad events to [sink], the host's event channel to Dart. */
class AdEventReporter(private val sink: (Map<String, Any?>) -> Unit) {
    fun reportLoaded(adType: String, codeId: String, extra: Map<String, Any?>?) = send("loaded", adType, codeId, extra)

    fun reportLoadFailed(adType: String, codeId: String, code: Int, message: String) =
        send("loadFailed", adType, codeId, mapOf("code" to code, "message" to message))

    fun reportShown(adType: String, codeId: String, extra: Map<String, Any?>?) = send("shown", adType, codeId, extra)

    /**
     * Merges extra last, so a key of its own such as event would replace the base one;
     * reportLoadFailed, for example, gives event, adType, codeId, code and message.
     */
    private fun send(event: String, adType: String, codeId: String, extra: Map<String, Any?>?) =
        sink(mapOf("event" to event, "adType" to adType, "codeId" to codeId) + extra.orEmpty())
}
