/*
 * Runs each kind of BannerDispatchTask under Robolectric and checks its effects through heard, one
 * list that the result, the event reporter, the HTTP callback and Dart's messenger all append to,
 * so the assertions also check order across them. The load listener and kind 0 drive the banner,
 * kind 1 answers an error, 2 releases an audio track, 3 reschedules work, 4 and 5 report
 * quick-login failures, 6 posts JSON, and 7 to 10 come from the WebView proxy.
 */
package ads.bridge

import android.app.Activity
import android.media.AudioTrack
import android.os.*
import android.view.*
import android.webkit.WebView
import androidx.media3.exoplayer.audio.AudioSink
import androidx.work.Configuration
import androidx.work.impl.*
import androidx.work.impl.model.WorkGenerationalId
import com.bytedance.msdk.api.qu.zw.wc.c.a_2
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.netease.nis.quicklogin.e
import com.netease.nis.quicklogin.listener.*
import com.sun.net.httpserver.HttpServer
import example.*
import loginsdk.ReportHolder
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import unicom.UnicomLoginHelper
import webview.*
import java.net.InetSocketAddress
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicBoolean

private const val CHANNEL = "dev.flutter.pigeon.webview_flutter_android.WebViewClient."

/** Each kind of [BannerDispatchTask], then the branches they rest on. */
@RunWith(RobolectricTestRunner::class)
class BannerDispatchTaskTest {
    private val heard = mutableListOf<Any?>()
    private val result = resultCallback { heard += it }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = BannerAdManager(activity, "900001", AdEventReporter { heard += it["event"] })

    /**
     * Runs every task posted to the main looper so far, such as showBanner's tasks and the HTTP
     * answers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadsThenShowsTheBannerAloneInItsOwnContainerButNotWithoutAnAdOrAContainer() {
        manager.showBanner(activity, result)
        manager.loadBanner(result)
        // The first show fails at once, and the load answers synchronously with loaded and success
        // true. The three posted shows run at idle: two succeed, and the one with a null activity
        // finds no container.
        repeat(2) { manager.showBanner(activity, result) }
        manager.showBanner(null, result)
        idle()
        assertEquals(listOf("SHOW_ERROR Banner广告尚未加载 null", "loaded", "success true", "shown", "success true", "shown",
            "success true", "SHOW_ERROR 未找到可用于展示Banner的容器 null"), heard)
        val container = manager.expressAd!!.expressAdView.parent as ViewGroup
        // One child after two shows means the container was reused and emptied, and it sits in the
        // content view.
        assertEquals(listOf(1, android.R.id.content), listOf(container.childCount, (container.parent as View).id))
    }

    @Test
    fun anSdkErrorReleasesTheAdButAnEmptyListDoesNotAndEachLoadAnswersOnce() {
        // A preset ad shows that an empty list leaves expressAd alone while an SDK error clears
        // it.
        manager.expressAd = TTNativeExpressAd(activity)
        val listener = BannerLoadListener(manager, "900001", AtomicBoolean(false), result)
        listener.onNativeExpressAdLoad(null)
        assertNotNull(manager.expressAd)
        BannerLoadListener(manager, "900001", AtomicBoolean(false), result).onError(40004, "no fill")
        // This listener already answered, so the late error is only reported as loadFailed and
        // result hears nothing more.
        listener.onError(1, "late")
        assertNull(manager.expressAd)
        assertEquals(listOf("loadFailed", "LOAD_ERROR Banner广告加载成功，但列表为空 null", "loadFailed",
            "LOAD_ERROR Banner广告加载失败: no fill 40004", "loadFailed"), heard)
    }

    @Test
    fun kindOneAnswersAnErrorOnTheResult() {
        // The arguments are result, code, message, details and kind 1, giving error("E1",
        // "failed", 7).
        BannerDispatchTask(result, "E1", "failed", 7, 1).run()
        assertEquals(listOf("E1 failed 7"), heard)
    }

    @Test
    fun kindTwoReleasesTheTrackThenTellsTheListenerOnItsHandler() {
        val track = AudioTrack.Builder().build()
        val listener = object : AudioSink.Listener {
            override fun onAudioTrackReleased(config: AudioSink.AudioTrackConfig) { heard += config }
        }
        val config = AudioSink.AudioTrackConfig()
        BannerDispatchTask(track, listener, Handler(Looper.getMainLooper()), config, 2).run()
        idle()
        // The track is released at once, but the listener hears config only after idle runs the
        // handler's post.
        assertEquals(listOf(AudioTrack.STATE_UNINITIALIZED, config), listOf(track.state) + heard)
    }

    @Test
    fun kindThreeCancelsTheIdEverywhereThenSchedulesThePendingWork() {
        fun scheduler(name: String) = object : Scheduler {
            override fun schedule(workSpecIds: List<String>) { heard += "$name schedule $workSpecIds" }
            override fun cancel(workSpecId: String) { heard += "$name cancel $workSpecId" }
        }
        BannerDispatchTask(listOf(scheduler("a"), scheduler("b")), WorkGenerationalId("w1", 0), Configuration(), WorkDatabase(listOf("w2")), 3).run()
        // Every scheduler cancels w1 before any of them schedules the pending [w2].
        assertEquals(listOf("a cancel w1", "b cancel w1", "a schedule [w2]", "b schedule [w2]"), heard)
    }

    // The quick-login kinds: a local server records X-App and the body, answers the status in the path.
    private val requests = LinkedBlockingQueue<String>()
    /**
     * Started for each test instance and stopped after each test; port 0 picks a free port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestHeaders.getFirst("X-App") + " " + exchange.requestBody.readBytes().decodeToString()
            // A path of /500 answers with status 500; 2 is the length of the "ok" body.
            exchange.sendResponseHeaders(exchange.requestURI.path.drop(1).toInt(), 2)
            exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"
    private val callback = object : e {
        override fun onSuccess(response: String?) { heard += "success $response" }
        override fun onError(code: Int, message: String?) { heard += "error $code $message" }
    }

    @After
    fun stopServer() = server.stop(0)

    private fun unicomFailure(kind: Int, listener: QuickLoginListener, message: String, method: String, detail: String = message) {
        // The reporter is one shared object, so its url is set here before the task uploads.
        ReportHolder.reporter.url = url + 200
        BannerDispatchTask(UnicomLoginHelper(), listener, "t", Exception("bad"), "r", kind).run()
        assertEquals(listOf("t -2 $message"), heard)
        // The upload sends no X-App header, hence the leading null, and poll waits because upload
        // runs on its own thread; kind 4's detail is the message, kind 5's only the exception
        // text.
        assertEquals("null [{\"type\":\"parseErr\",\"code\":\"JSON_ENCRYPT_ERROR\",\"method\":\"$method\",\"detail\":\"$detail\"," +
            "\"errorCode\":-2,\"requestId\":\"r\",\"extra\":\"\"}]", requests.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun kindFourTellsTheListenerAndUploadsOneReport() = unicomFailure(4, object : QuickLoginPreMobileListener() {
        override fun onGetMobileNumberError(taskId: String?, code: Int, msg: String?) { heard += "$taskId $code $msg" }
    }, "联通 prefetchMobileNumber [error]bad", "cuPrefetchMobileNumber")

    @Test
    fun kindFiveTellsTheListenerAndUploadsOneReport() = unicomFailure(5, object : QuickLoginTokenListener() {
        override fun onGetTokenError(taskId: String?, code: Int, msg: String?) { heard += "$taskId $code $msg" }
    }, "联通 getToken [error]bad", "cuGetToken", "bad")

    @Test
    fun kindSixPostsTheParamsWithTheHeadersAndHandsTheAnswerOrTheFailureToTheCallback() {
        BannerDispatchTask(url + 200, hashMapOf("token" to "a"), hashMapOf("X-App" to "demo"), callback, 6).run()
        BannerDispatchTask(url + 500, null, null, callback, 6).run()
        // Port 1 refuses the connection, which the callback hears as code 0.
        BannerDispatchTask("http://127.0.0.1:1/", null, null, callback, 6).run()
        idle()
        assertEquals("demo {\"token\":\"a\"}", requests.poll())
        assertEquals(listOf("success ok", "error 500 preCheck 请求失败:500", "error 0 preCheck 网络请求超时:Connection refused"), heard)
    }

    // The WebView callbacks: Dart's side records what it gets.
    private val registrar = ProxyApiRegistrar(dartMessenger { heard += it.removePrefix(CHANNEL) })

    @Test
    fun theClientSendsEachCallbackToDartUnlessItIsMissingFromTheInstanceManager() {
        // This client was never added to the InstanceManager, so its four callbacks send nothing.
        fireWebViewCallbacks(WebView(activity).apply { webViewClient = WebViewClientProxy(WebViewClientApi(registrar)) })
        val client = WebViewClientProxy(WebViewClientApi(registrar))
        registrar.instanceManager.addInstance(client)
        fireWebViewCallbacks(WebView(activity).apply { webViewClient = client })
        idle()
        // The client is 65536 and the view 65537, and each new argument takes the next id; both
        // request callbacks get one request object, so both reuse 65542.
        assertEquals(listOf("onFormResubmission [65536,65537,65538,65539]", "onReceivedSslError [65536,65537,65540,65541]",
            "onReceivedRequestError [65536,65537,65542,65543]", "onReceivedHttpError [65536,65537,65542,65544]"), heard)
    }

    @Test
    fun dartsRepliesBecomeResults() {
        // [code, message, null] fails with those parts. [] succeeds, and with no exception null is
        // heard. A null reply fails as channel-error naming onReceivedHttpError for kind 17, and
        // its empty details leave a trailing space.
        for (reply in listOf(listOf("code", "message", null), listOf(), null)) {
            ChannelReplyHandler({ heard += (it.exceptionOrNull() as a_2.Error?)?.run { "$code $message $details" } }, 17).reply(reply)
        }
        assertEquals(listOf("code message null", null, "channel-error Unable to establish connection on channel: '${CHANNEL}onReceivedHttpError'. "), heard)
    }
}
