// Stand-in for the Flutter engine's messenger and codec (the host's).
package io.flutter.plugin.common

import java.nio.ByteBuffer

/** Sends binary messages to Dart on named channels. */
interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    /** Hears Dart's reply. */
    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }
}

/** Turns messages into bytes and back. */
interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}
