/*
 * Keeps one loaded banner in expressAd and shows its view in a FrameLayout pinned to the bottom of
 * an activity's content view. loadBanner passes the outcome to a BannerLoadListener; showBanner
 * posts a kind 0 BannerDispatchTask to the main looper to place the view and answer callback.
 * After a dislike, releaseAd empties expressAd, so showBanner answers SHOW_ERROR until a new load.
 */
package ads.bridge

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

import result.ResultCallback

import java.util.concurrent.atomic.AtomicBoolean

/** Loads a banner for [codeId] and shows it at the bottom of an activity. */
class BannerAdManager(var activity: Activity?, val codeId: String, val eventReporter: AdEventReporter) {
    val logger = AdLogger()
    val isLoading = AtomicBoolean(false)
    val isLoaded = AtomicBoolean(false)
    var expressAd: TTNativeExpressAd? = null

    // Kind 0 clears the container, so it is the manager's own.
    private var container: FrameLayout? = null

    fun loadBanner(callback: ResultCallback) {
        isLoading.set(true)
        // A fresh flag for each load lets that load's listener answer callback once; a later
        // second report from the SDK is only sent as an event.
        TTAdSdk.getAdManager().createAdNative(activity)
            .loadBannerExpressAd(AdSlot(codeId), BannerLoadListener(this, codeId, AtomicBoolean(false), callback))
    }

    fun showBanner(activity: Activity?, callback: ResultCallback) {
        // With nothing loaded it answers at once and posts nothing; the activity given here, not
        // the field, goes to the task.
        val ad = expressAd ?: return callback.error("SHOW_ERROR", "Banner广告尚未加载", null)
        // Views are touched on the main thread only.
        Handler(Looper.getMainLooper()).post(BannerDispatchTask(this, activity, callback, ad.expressAdView, 0))
    }

    fun findContainer(activity: Activity?): ViewGroup? {
        val content = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return null
        // Reused only while it is still directly inside this activity's content view; otherwise a
        // new one is made and the old one is left in place.
        container?.let { if (it.parent === content) return it }
        return FrameLayout(activity).also {
            content.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            container = it
        }
    }

    fun releaseAd() {
        expressAd?.destroy()
        expressAd = null
    }
}

/** Logs clicks on the banner. */
class BannerInteractionListener(val owner: BannerAdManager, val placementId: String, val ad: TTNativeExpressAd) :
    TTNativeExpressAd.ExpressAdInteractionListener {
    override fun onAdClicked(view: View?, type: Int) {
        owner.logger.logSuccess("banner", "点击", placementId, "Banner广告被点击")
    }
}

/** Removes the banner the user dislikes. */
class BannerDislikeCallback(val owner: BannerAdManager, val placementId: String) : TTAdDislike.DislikeInteractionCallback {
    override fun onSelected(position: Int, value: String?, enforce: Boolean) {
        // Runs before releaseAd, which nulls expressAd, the only way here to reach the view.
        owner.expressAd?.let { (it.expressAdView.parent as? ViewGroup)?.removeView(it.expressAdView) }
        owner.releaseAd()
        owner.logger.logSuccess("banner", "关闭", placementId, "用户不感兴趣: $value")
    }
}
