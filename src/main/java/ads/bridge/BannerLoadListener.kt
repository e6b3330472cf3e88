/*
 * Receives the outcome of one banner load and records it on BannerAdManager. Both callbacks clear
 * isLoading, log, report to eventReporter and answer callback at most once through answered. A
 * failure or empty list leaves the request answered with LOAD_ERROR, and only onError also clears
 * isLoaded and calls releaseAd. A non-empty list keeps its first ad as expressAd, attaches
 * interaction and dislike listeners, then answers success.
 */
package ads.bridge

import android.util.Log

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

import result.ResultCallback

import java.util.concurrent.atomic.AtomicBoolean

/**
 * answered is shared by both callbacks so that callback is answered exactly once, whichever arrives
 * first.
 */
class BannerLoadListener(
    val owner: BannerAdManager,
    val placementId: String,
    val answered: AtomicBoolean,
    val callback: ResultCallback
) : TTAdNative.NativeExpressAdListener {
    override fun onError(code: Int, message: String?) {
        owner.isLoading.set(false)
        owner.isLoaded.set(false)
        val errorMessage = message ?: "未知错误"
        owner.logger.logError(code, "banner", "加载", placementId, errorMessage)
        owner.eventReporter.reportLoadFailed("banner", placementId, code, errorMessage)
        owner.releaseAd()
        // getAndSet(true) returns the previous value, so only the first answer passes and later
        // ones are dropped.
        if (!answered.getAndSet(true)) {
            callback.error("LOAD_ERROR", "Banner广告加载失败: $errorMessage", code)
        }
    }

    override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
        val platformReporter = owner.eventReporter
        val logger = owner.logger
        owner.isLoading.set(false)
        // Unlike onError, this branch leaves isLoaded and expressAd as they were.
        if (ads.isNullOrEmpty()) {
            logger.logError(-1, "banner", "加载", placementId, "Banner广告加载成功，但列表为空")
            platformReporter.reportLoadFailed("banner", placementId, -1, "Banner广告加载成功，但列表为空")
            if (!answered.getAndSet(true)) {
                callback.error("LOAD_ERROR", "Banner广告加载成功，但列表为空", null)
            }
            return
        }

        owner.isLoaded.set(true)
        // Only the first ad of the list is kept; any others are not used.
        owner.expressAd = ads[0]
        logger.logSuccess("banner", "加载", placementId, "Banner广告加载成功")
        platformReporter.reportLoaded("banner", placementId, null)
        val loadedAd = owner.expressAd!!
        try {
            loadedAd.setExpressInteractionListener(BannerInteractionListener(owner, placementId, loadedAd))
            val dislikeCallback = BannerDislikeCallback(owner, placementId)
            val activity = owner.activity
            // Without an activity no dislike callback is set, yet the load is still answered as a
            // success.
            if (activity != null) {
                loadedAd.setDislikeCallback(activity, dislikeCallback)
            }
        } catch (e: Exception) {
            // A failure while attaching listeners is only logged; the success answer below still
            // goes out.
            Log.w("GromoreAdsPlugin", "设置Banner交互监听器异常: ${e.message}")
        }

        if (!answered.getAndSet(true)) {
            callback.success(true)
        }
    }
}
