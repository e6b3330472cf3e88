/*
 * Forwards four WebViewClient callbacks by posting each one to the main looper as a
 * BannerDispatchTask, with the view, its two arguments and a kind from 7 to 10.
 * ChannelReplyHandler then turns Dart's decoded reply into a Result for the callback; the tests
 * show that a proxy missing from the InstanceManager sends nothing.
 */
package webview

import ads.bridge.BannerDispatchTask

import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bytedance.msdk.api.qu.zw.wc.c.a_2

import pigeon.MessageChannel

/** Forwards a WebView's callbacks to Dart. */
class WebViewClientProxy(val api: WebViewClientApi) : WebViewClient() {
    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) =
        post(view, dontResend, resend, 7)

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) =
        post(view, handler, error, 8)

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
        post(view, request, error, 9)

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) =
        post(view, request, errorResponse, 10)

    // Dart's channel is used on the main thread.
    private fun post(view: WebView, a: Any, b: Any, kind: Int) {
        // Makes a new Handler on each call; the tasks still run in posting order on the main
        // looper.
        Handler(Looper.getMainLooper()).post(BannerDispatchTask(this, view, a, b, kind))
    }
}

/** Turns Dart's reply into a [Result]. */
class ChannelReplyHandler(val callback: (Result<Unit>) -> Unit, val kind: Int) : MessageChannel.Reply<Any?> {
    /**
     * A list of zero or one items, such as [], counts as success; a_2.p builds each failure's
     * exception.
     */
    override fun reply(reply: Any?) = callback(when {
        // No list means no handler on the Dart side.
        reply !is List<*> -> Result.failure(a_2.p("channel-error", "Unable to establish connection on channel: " +
            "'dev.flutter.pigeon.webview_flutter_android.WebViewClient.${METHODS[kind]}'.", ""))
        // Dart answers an error as [code, message, details].
        reply.size > 1 -> Result.failure(a_2.p(reply[0] as String, reply[1] as String?, reply[2]))
        else -> Result.success(Unit)
    })

    private companion object {
        // The kind picks the method named in the channel-error text; kind 17 gives
        // ...WebViewClient.onReceivedHttpError.
        val METHODS = mapOf(17 to "onReceivedHttpError", 24 to "onReceivedRequestError", 27 to "onFormResubmission", 28 to "onReceivedSslError")
    }
}
