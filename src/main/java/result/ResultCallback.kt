/*
 * Lets native code answer a call from Dart with success or error.
 */
package result

/** The answer to a method call from Dart. */
interface ResultCallback {
    fun success(result: Any?)

    fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
}
