/*
 * Supplies test helpers that record the host's side as text, and a runnable walk-through.
 * resultCallback and dartMessenger turn answers and channel messages into strings for a caller's
 * sink, and fireWebViewCallbacks calls a WebView's client directly with made-up arguments.
 * Example.run loads and shows a banner and prints where it ended up, then registers a
 * WebViewClientProxy and sends its callbacks to Dart.
 */
package example

import ads.bridge.AdEventReporter
import ads.bridge.BannerAdManager
import android.app.Activity
import android.net.http.*
import android.os.*
import android.view.View
import android.webkit.*
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import result.ResultCallback
import webview.*
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

/** The host's answer to a method call, as text. */
fun resultCallback(out: (String) -> Unit) = object : ResultCallback {
    // The tests compare against these formats, such as "success true" or "SHOW_ERROR ... null".
    override fun success(result: Any?) = out("success $result")

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = out("$errorCode $errorMessage $errorDetails")
}

/** Dart's side: hands on each channel and message, answers [] (success). */
fun dartMessenger(out: (String) -> Unit) = object : BinaryMessenger {
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        out("$channel ${Charsets.UTF_8.decode(message!!)}")
        // Every reply is [], which ChannelReplyHandler reads as success.
        callback?.reply(ByteBuffer.wrap("[]".toByteArray()))
    }
}

/** Fires the four client callbacks sent to Dart, as the WebView would. */
fun fireWebViewCallbacks(webView: WebView) {
    // The handler answers null to every call on this request.
    val request = Proxy.newProxyInstance(WebView::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null } as WebResourceRequest
    val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "host lookup"
    }
    // Calls the client set on the view synchronously on the caller's thread; the proxy then only
    // posts its tasks.
    shadowOf(webView).webViewClient.apply {
        onFormResubmission(webView, Message.obtain(), Message.obtain())
        onReceivedSslError(webView, object : SslErrorHandler() {}, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://example.test"))
        onReceivedError(webView, request, error)
        onReceivedHttpError(webView, request, WebResourceResponse("text/html", "utf-8", null))
    }
}

/** The start: plays the Flutter host for a banner and a WebView. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = BannerAdManager(activity, "948000001", AdEventReporter { println("event: $it") })
        manager.loadBanner(resultCallback(::println))
        manager.showBanner(activity, resultCallback(::println))
        // Runs the posted show; the load was already answered inside loadBanner.
        shadowOf(Looper.getMainLooper()).idle()
        val banner = manager.expressAd!!.expressAdView
        println("banner: ${banner.height} px at y=${(banner.parent as View).top} of ${(banner.parent.parent as View).height}")

        val registrar = ProxyApiRegistrar(dartMessenger { println("to Dart on $it") })
        val client = WebViewClientProxy(WebViewClientApi(registrar))
        // Without this, none of the proxy's callbacks reach Dart, as the test checks.
        registrar.instanceManager.addInstance(client)
        fireWebViewCallbacks(WebView(activity).apply { webViewClient = client })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
