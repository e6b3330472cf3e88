// Stand-in for the Pangle ad SDK (an ad service): a blank code id fails, any other loads one banner.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

/** Entry point of the ad SDK. */
object TTAdSdk {
    fun getAdManager() = this

    fun createAdNative(context: Context?) = TTAdNative(context)
}

/** The placement to load. */
class AdSlot(val codeId: String)

/** Loads ads. */
class TTAdNative(private val context: Context?) {
    fun loadBannerExpressAd(slot: AdSlot, listener: NativeExpressAdListener) {
        // Answers at once on the calling thread, unlike the Pangle SDK, which fetches the ad over
        // the network and calls back later.
        if (slot.codeId.isBlank() || context == null) listener.onError(40004, "代码位ID无效或缺少上下文")
        else listener.onNativeExpressAdLoad(mutableListOf(TTNativeExpressAd(context)))
    }

    /** The answer to one load. */
    interface NativeExpressAdListener {
        fun onError(code: Int, message: String?)
        fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?)
    }
}

/** An orange AD bar: a click is the ad's, a long click the user's dislike. */
class TTNativeExpressAd(context: Context) {
    // A TextView keeps its height under WRAP_CONTENT.
    val expressAdView: View = TextView(context).apply {
        text = "AD"
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(255, 152, 0))
        minHeight = 150
    }

    fun setExpressInteractionListener(listener: ExpressAdInteractionListener) =
        expressAdView.setOnClickListener { listener.onAdClicked(it, 1) }

    fun setDislikeCallback(activity: Activity, callback: TTAdDislike.DislikeInteractionCallback) =
        expressAdView.setOnLongClickListener { callback.onSelected(0, "不感兴趣", false); true }

    /**
     * Empty here, while in the Pangle SDK destroy frees the ad.
     */
    fun destroy() {}

    /** Hears the user's clicks. */
    interface ExpressAdInteractionListener {
        fun onAdClicked(view: View?, type: Int)
    }
}

/** The dislike dialog. */
object TTAdDislike {
    /** Hears the reason the user picked. */
    interface DislikeInteractionCallback {
        fun onSelected(position: Int, value: String?, enforce: Boolean)
    }
}
