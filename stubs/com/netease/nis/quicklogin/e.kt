// Stand-in for the NetEase quick-login SDK's request callback.
package com.netease.nis.quicklogin

/** Hears the answer to one SDK request. */
interface e {
    fun onSuccess(response: String?)

    fun onError(code: Int, message: String?)
}
