/*
 * Wraps one deferred action in a Runnable: the primary constructor stores four untyped arguments
 * and a kind code, and run casts them to the types that kind expects and carries the action out.
 * Kind 0 attaches a loaded banner view to a container found by BannerAdManager and answers a
 * ResultCallback. Kinds 4 and 5 pass quick-login failures to a listener and to ReportHolder's
 * reporter. Kind 6 runs a blocking POST through HttpHelper, and kinds 7 to 9 and every other value
 * forward WebViewClient events over a MessageChannel. Arguments must arrive in the order and types
 * run expects, or a cast fails when the task runs.
 */
package ads.bridge

import android.app.Activity
import android.media.AudioTrack
import android.net.http.SslError
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.work.Configuration
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId

import com.netease.nis.basesdk.Logger
import com.netease.nis.quicklogin.listener.QuickLoginListener
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener

import callbacks.DispatchCallback
import loginsdk.FailureTask
import loginsdk.HttpHelper
import loginsdk.ReportHolder
import messaging.ReplyResult
import pigeon.MessageChannel
import result.ResultCallback
import unicom.UnicomLoginHelper
import webview.ChannelReplyHandler
import webview.WebViewClientProxy

import java.net.HttpURLConnection

/** Runs one of several deferred actions, selected by [kind], on its four arguments. */
class BannerDispatchTask(
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?,
    val kind: Int
) : Runnable {
    /**
     * Used for the quick-login kinds: listener, taskId, error and requestId become arg1 to arg4 in
     * that order, and helper is not passed on.
     */
    constructor(
        helper: UnicomLoginHelper?,
        listener: QuickLoginListener?,
        taskId: String?,
        error: Exception?,
        requestId: String?,
        kind: Int
    ) : this(listener, taskId, error, requestId, kind)

    /**
     * The suppression covers the generic casts in kinds 3 and 6, which type erasure leaves
     * unchecked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // No kind is rejected: any value outside 0 to 9 takes the else branch and is treated as an
        // HTTP-error event.
        when (kind) {
            0 -> {
                val manager = arg1 as BannerAdManager
                // Only the activity may be null, and it goes to findContainer as is; the other
                // casts run before the try block, so a mismatch throws out of run and never
                // reaches callback.
                val activity = arg2 as Activity?
                val callback = arg3 as ResultCallback
                val adView = arg4 as View
                try {
                    val rootView = manager.findContainer(activity)
                    // Without a container the request is answered with SHOW_ERROR and returns
                    // before the ad view is touched.
                    if (rootView == null) {
                        manager.logger.logError(-1, "banner", "显示", manager.codeId, "未找到可用于承载Banner的根视图")
                        callback.error("SHOW_ERROR", "未找到可用于展示Banner的容器", null)
                        return
                    }
                    // Clearing the container first leaves the banner as its only child, so showing
                    // it again replaces rather than stacks views.
                    rootView.removeAllViews()
                    // A View can have only one parent and addView throws IllegalStateException
                    // otherwise, so the ad view is detached from any earlier container first.
                    val parent = adView.parent as? ViewGroup
                    parent?.removeView(adView)
                    // The banner spans the container at its own height.
                    val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                    rootView.addView(adView, params)
                    // Logging and the shown report run before success, so if either throws, the
                    // catch below answers with an error instead.
                    manager.logger.logSuccess("banner", "显示", manager.codeId, "Banner广告手动展示")
                    manager.eventReporter.reportShown("banner", manager.codeId, null)
                    callback.success(true)
                } catch (e: Exception) {
                    // A null exception message is replaced by a fixed fallback text before it is
                    // logged and returned.
                    val errorMessage = e.message ?: "未知异常"
                    manager.logger.logError(-1, "banner", "显示", manager.codeId, errorMessage)
                    callback.error("SHOW_ERROR", "Banner广告展示异常: $errorMessage", null)
                }
            }
            // Kind 1 passes arg2 and arg3 as nullable strings and arg4 untyped to
            // ReplyResult.error; only arg1 must be non-null.
            1 -> (arg1 as ReplyResult).error(arg2 as String?, arg3 as String?, arg4)
            // Kinds 2 and 3 only cast their arguments, all nullable, and pass them in order to
            // static calls.
            2 -> DefaultAudioSink.c(
                arg1 as AudioTrack?,
                arg2 as AudioSink.Listener?,
                arg3 as Handler?,
                arg4 as AudioSink.AudioTrackConfig?
            )
            3 -> Schedulers.b(
                arg1 as List<Scheduler>?,
                arg2 as WorkGenerationalId?,
                arg3 as Configuration?,
                arg4 as WorkDatabase?
            )
            4 -> {
                // Kind 4: a null listener skips the callback, but the failure is still recorded
                // and uploaded; the error must be non-null because its message is read.
                val listener: QuickLoginListener? = arg1 as QuickLoginPreMobileListener?
                val taskId = arg2 as String?
                val error = arg3 as Exception
                val requestId = arg4 as String?
                listener?.onGetMobileNumberError(taskId, -2, "联通 prefetchMobileNumber [error]" + error.message)
                val detail = "联通 prefetchMobileNumber [error]" + error.message
                val reporter = ReportHolder.reporter
                // The failure is recorded with code -2 and the same prefixed text the listener
                // got, then uploaded right away.
                reporter.record("parseErr", "JSON_ENCRYPT_ERROR", "cuPrefetchMobileNumber", detail, -2, requestId, "")
                reporter.upload()
            }
            5 -> {
                val listener: QuickLoginListener? = arg1 as QuickLoginTokenListener?
                val taskId = arg2 as String?
                val error = arg3 as Exception
                val requestId = arg4 as String?
                listener?.onGetTokenError(taskId, -2, "联通 getToken [error]" + error.message)
                // Unlike kind 4, the recorded detail is the bare exception message, which may be
                // null, without the prefix given to the listener.
                val detail = error.message
                val reporter = ReportHolder.reporter
                reporter.record("parseErr", "JSON_ENCRYPT_ERROR", "cuGetToken", detail, -2, requestId, "")
                reporter.upload()
            }
            6 -> {
                val url = arg1 as String?
                val params = arg2 as HashMap<String, String>?
                val headers = arg3 as HashMap<String, String>?
                val callback = arg4 as com.netease.nis.quicklogin.e?
                var connection: HttpURLConnection? = null
                try {
                    // The parameters are converted to JSON twice, once for this log line and once
                    // for the request body.
                    Logger.i("post request url:" + url + " args:" + HttpHelper.toJson(params))
                    // Any exception from opening, writing, connecting or reading lands in the
                    // catch below; on success readResponse hands the result to callback.
                    connection = HttpHelper.openConnection(url, headers)
                    HttpHelper.writeBody(connection, HttpHelper.toJson(params))
                    connection.connect()
                    HttpHelper.readResponse(connection, callback)
                } catch (e: Exception) {
                    Logger.e(e.message)
                    val errorMessage = "preCheck 网络请求超时:" + e.message
                    // The failure is wrapped in a FailureTask and posted to
                    // HttpHelper.mainHandler, so callback is not invoked on this thread.
                    HttpHelper.mainHandler.post(FailureTask(callback, errorMessage, 0))
                } finally {
                    // Disconnect runs after success and failure alike; if openConnection threw,
                    // connection is still null and the ?. call skips it.
                    connection?.disconnect()
                }
            }
            7 -> {
                val client = arg1 as WebViewClientProxy
                val webView = arg2 as WebView
                val dontResend = arg3 as Message
                val resend = arg4 as Message
                // Kind 7 forwards a form-resubmission event; all four arguments must be non-null.
                val replyCallback = DispatchCallback(16)

                val registrar = client.api.registrar
                // The event is forwarded only while client is held by the instance manager;
                // otherwise the missing-instance-error text goes to the a_2.p call and nothing is
                // sent.
                if (!registrar.instanceManager.containsInstance(client)) {
                    com.bytedance.msdk.api.qu.zw.wc.c.a_2.p(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                        ""
                    )
                    return
                }

                val channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission"
                // The four objects are encoded in this order with the registrar's codec, and the
                // reply is handled by a ChannelReplyHandler around replyCallback.
                MessageChannel(registrar.messenger, channelName, registrar.codec(), null)
                    .send(
                        listOf(client, webView, dontResend, resend),
                        ChannelReplyHandler(replyCallback, 27)
                    )
            }
            8 -> {
                val client = arg1 as WebViewClientProxy
                val webView = arg2 as WebView
                val handler = arg3 as SslErrorHandler
                val error = arg4 as SslError
                // Kind 8 forwards an SSL error together with its SslErrorHandler, using the same
                // check-then-send steps as kind 7.
                val replyCallback = DispatchCallback(16)

                val registrar = client.api.registrar
                if (!registrar.instanceManager.containsInstance(client)) {
                    com.bytedance.msdk.api.qu.zw.wc.c.a_2.p(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                        ""
                    )
                    return
                }

                val channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError"
                MessageChannel(registrar.messenger, channelName, registrar.codec(), null)
                    .send(
                        listOf(client, webView, handler, error),
                        ChannelReplyHandler(replyCallback, 28)
                    )
            }
            9 -> {
                val client = arg1 as WebViewClientProxy
                val webView = arg2 as WebView
                val request = arg3 as WebResourceRequest
                val error = arg4 as WebResourceError
                // Kind 9 forwards a failed resource request with its WebResourceError, using the
                // same steps as kind 7.
                val replyCallback = DispatchCallback(16)

                val registrar = client.api.registrar
                if (!registrar.instanceManager.containsInstance(client)) {
                    com.bytedance.msdk.api.qu.zw.wc.c.a_2.p(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                        ""
                    )
                    return
                }

                val channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError"
                MessageChannel(registrar.messenger, channelName, registrar.codec(), null)
                    .send(
                        listOf(client, webView, request, error),
                        ChannelReplyHandler(replyCallback, 24)
                    )
            }
            else -> {
                val client = arg1 as WebViewClientProxy
                val webView = arg2 as WebView
                val request = arg3 as WebResourceRequest
                val response = arg4 as WebResourceResponse

                // The else branch sends the HTTP response in place of an error and builds
                // replyCallback before the instance check rather than after it.
                val registrar = client.api.registrar
                val replyCallback = DispatchCallback(16)
                if (!registrar.instanceManager.containsInstance(client)) {
                    com.bytedance.msdk.api.qu.zw.wc.c.a_2.p(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                        ""
                    )
                    return
                }

                val channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError"
                MessageChannel(registrar.messenger, channelName, registrar.codec(), null)
                    .send(
                        listOf(client, webView, request, response),
                        ChannelReplyHandler(replyCallback, 17)
                    )
            }
        }
    }
}
