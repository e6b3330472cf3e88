/*
 * Receives Dart's reply to a callback and only logs a failed result with its kind; a success is
 * dropped.
 */
package callbacks

import android.util.Log

/** Dart's reply to a WebView callback; it owes nothing back, so a failure is only logged. */
class DispatchCallback(val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        result.exceptionOrNull()?.let { Log.w("DispatchCallback", "Dart reply failed (kind $kind): ${it.message}", it) }
    }
}
