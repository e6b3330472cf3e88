/*
 * Encodes a message with codec, sends it on the channel name through the messenger and hands the
 * decoded reply bytes to Reply.
 */
package pigeon

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Sends messages to Dart on the channel [name], encoded with [codec]. */
class MessageChannel<T>(val messenger: BinaryMessenger, val name: String, val codec: MessageCodec<T>, val taskQueue: Any?) {
    fun send(message: T, callback: Reply<T>) {
        messenger.send(name, codec.encodeMessage(message)) { callback.reply(codec.decodeMessage(it)) }
    }

    /** Hears Dart's decoded reply. */
    fun interface Reply<T> {
        fun reply(reply: T?)
    }
}
