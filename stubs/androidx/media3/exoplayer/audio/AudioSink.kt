// Stand-in for media3's AudioSink and DefaultAudioSink.
package androidx.media3.exoplayer.audio

import android.media.AudioTrack
import android.os.Handler

/** Plays audio through an AudioTrack. */
interface AudioSink {
    /** Hears track events. */
    interface Listener {
        fun onAudioTrackReleased(config: AudioTrackConfig)
    }

    /** A track's configuration. */
    class AudioTrackConfig
}

/** The AudioTrack-backed sink. */
object DefaultAudioSink {
    /** Releases [track], then tells [listener] on [handler]. */
    fun c(track: AudioTrack?, listener: AudioSink.Listener?, handler: Handler?, config: AudioSink.AudioTrackConfig?) {
        track?.flush()
        track?.release()
        if (listener != null && config != null) handler?.post { listener.onAudioTrackReleased(config) }
    }
}
