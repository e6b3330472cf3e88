/*
 * Tracks native objects by identity under Long ids and encodes call arguments as a JSON array in
 * which any non-primitive is replaced by its id, registering it the first time it is seen;
 * decoding turns a JSON array back into a list.
 */
package webview

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

import org.json.JSONArray
import org.json.JSONObject

import java.nio.ByteBuffer
import java.util.IdentityHashMap

/** Gives each native object Dart sees an identifier. */
class InstanceManager {
    private val identifiers = IdentityHashMap<Any?, Long>()

    // Below this are Dart's own.
    private var nextIdentifier = 65536L

    /**
     * Keys by identity, not equals, so equal but distinct objects get different ids; the first
     * gets 65536, the next 65537.
     */
    fun addInstance(instance: Any): Long = identifiers.getOrPut(instance) { nextIdentifier++ }

    fun containsInstance(instance: Any?): Boolean = identifiers.containsKey(instance)
}

/** What the WebView proxies share. */
class ProxyApiRegistrar(val messenger: BinaryMessenger) {
    val instanceManager = InstanceManager()

    /** Flutter's JSON codec; a native object goes as its identifier. */
    fun codec(): MessageCodec<Any?> = object : MessageCodec<Any?> {
        override fun encodeMessage(message: Any?): ByteBuffer? {
            val items = (message as List<*>? ?: return null).map {
                if (it == null || it is String || it is Number || it is Boolean) it else instanceManager.addInstance(it)
            }
            return ByteBuffer.wrap(JSONArray(items).toString().toByteArray(Charsets.UTF_8))
        }

        override fun decodeMessage(message: ByteBuffer?): Any? {
            val array = JSONArray(Charsets.UTF_8.decode(message ?: return null).toString())
            // JSON null becomes Kotlin null; nested arrays or objects stay as org.json values.
            return List(array.length()) { i -> array.opt(i).takeUnless { it == JSONObject.NULL } }
        }
    }
}

/** The WebViewClient's side of the Dart API. */
class WebViewClientApi(val registrar: ProxyApiRegistrar)
