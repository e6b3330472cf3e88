// Stand-in for the NetEase quick-login SDK's listeners.
package com.netease.nis.quicklogin.listener

/** Hears a quick-login step's failures. */
abstract class QuickLoginListener {
    open fun onGetMobileNumberError(taskId: String?, code: Int, msg: String?) {}

    open fun onGetTokenError(taskId: String?, code: Int, msg: String?) {}
}

/** Hears the masked-number prefetch. */
abstract class QuickLoginPreMobileListener : QuickLoginListener()

/** Hears the token request. */
abstract class QuickLoginTokenListener : QuickLoginListener()
