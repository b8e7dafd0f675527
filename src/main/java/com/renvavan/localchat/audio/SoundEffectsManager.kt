/*
 * Plays short walkie and game effects synthesized as PCM at 22050 Hz. render builds the samples
 * for an effect in the current SoundProfile. play checks the ringer mode and then, on a single
 * worker thread, writes the samples to a one-shot static AudioTrack and schedules its release for
 * when the clip should have ended. The chosen profile lives in a volatile field and in
 * localchat_prefs under sound_profile.
 */
package com.renvavan.localchat.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * 📻 SoundEffectsManager
 * Tonos del walkie sintetizados en código (no hay archivos de sonido) y reproducidos
 * con AudioTrack estático. Ninguna llamada bloquea: el trabajo va a un hilo propio.
 */
class SoundEffectsManager private constructor(private val context: Context) {

    /**
     * Declaration order matters: render compares effects with SQUELCH, so START through SQUELCH
     * are the transmission tones that SILENT mutes.
     */
    internal enum class Effect { START, END, CANCEL, SQUELCH, HEART, VICTORY, NUDGE }

    companion object {
        private const val RATE = 22050

        @Volatile
        private var instance: SoundEffectsManager? = null

        fun getInstance(context: Context): SoundEffectsManager {
            return instance ?: synchronized(this) {
                // Holds the application context; callers pass an Activity.
                instance ?: SoundEffectsManager(context.applicationContext).also { instance = it }
            }
        }

        /** PCM 16 bits mono del efecto; vacío si el perfil no tiene ese tono. */
        internal fun render(effect: Effect, profile: SoundProfile, rate: Int = RATE): ShortArray {
            val p = profile.pitch
            val sq = profile.square
            // profile.pitch scales the frequencies and profile.square picks square waves for
            // START, END and CANCEL. HEART, VICTORY and NUDGE pass fixed values and ignore the
            // profile.
            fun tone(from: Double, to: Double, ms: Int, square: Boolean = false) = synth(rate, from, to, ms, square, false)
            // Silence of the given length; at 22050 Hz, gap(40) is 882 zero samples.
            fun gap(ms: Int) = FloatArray(rate * ms / 1000)
            // The first four effects are the transmission tone; SILENT drops them.
            if (profile == SoundProfile.SILENT && effect <= Effect.SQUELCH) return ShortArray(0)
            val parts: List<FloatArray> = when (effect) {
                // Doble pitido ascendente, < 400 ms (el timbre walkie lo repite cada 400 ms).
                Effect.START -> listOf(tone(800 * p, 1200 * p, 90, sq), gap(40), tone(1200 * p, 1200 * p, 90, sq))
                // "Roger": agudo y luego grave.
                Effect.END -> listOf(tone(1400 * p, 1400 * p, 80, sq), gap(30), tone(1000 * p, 1000 * p, 120, sq))
                // A falling pair for a cancelled transmission. With MILITARY (pitch 0.75) it plays
                // square tones at 375 Hz and then 262.5 Hz.
                Effect.CANCEL -> listOf(tone(500 * p, 500 * p, 110, sq), gap(20), tone(350 * p, 350 * p, 160, sq))
                Effect.SQUELCH -> listOf(synth(rate, 0.0, 0.0, 160, false, true))
                Effect.HEART -> listOf(523.25, 659.25, 783.99).map { tone(it, it, 140) }
                Effect.VICTORY -> listOf(523.25 to 110, 659.25 to 110, 783.99 to 110, 1046.5 to 320).map { tone(it.first, it.first, it.second) }
                Effect.NUDGE -> listOf(tone(120.0, 120.0, 150, true))
            }
            val out = ShortArray(parts.sumOf { it.size })
            var i = 0
            // Scaling by 0.6 of Short.MAX_VALUE leaves headroom: a full-scale 1.0 sample becomes
            // 19660.
            parts.forEach { part -> part.forEach { out[i++] = (it * 0.6f * Short.MAX_VALUE).toInt().toShort() } }
            return out
        }

        // Sine or square sweeping linearly from→to, or a decaying noise burst; 5 ms ramps avoid clicks.
        private fun synth(rate: Int, from: Double, to: Double, ms: Int, square: Boolean, noise: Boolean): FloatArray {
            // The sample count uses integer division: 90 ms at 22050 Hz gives 1984 samples.
            val n = rate * ms / 1000
            // 110.25 samples at 22050 Hz, used for both the fade-in and the fade-out.
            val ramp = rate * 0.005
            // A fixed seed makes every squelch burst identical.
            val random = Random(7)
            var phase = 0.0
            return FloatArray(n) { i ->
                val t = i.toDouble() / n
                // The phase accumulates the instantaneous frequency, so a sweep changes pitch
                // without jumps in the waveform.
                phase += 2 * PI * (from + (to - from) * t) / rate
                val s = when {
                    // Noise amplitude falls as (1 − t)² and reaches zero at the end of the burst.
                    noise -> random.nextDouble(-1.0, 1.0) * (1 - t) * (1 - t)
                    square -> sign(sin(phase)) * 0.5
                    else -> sin(phase)
                }
                (s * minOf(1.0, i / ramp, (n - i) / ramp)).toFloat()
            }
        }
    }

    private val prefs = context.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)
    @Volatile private var profile = SoundProfile.fromId(prefs.getString("sound_profile", null))
    /**
     * One thread plays and later releases every track, so effects never block the caller and
     * cleanup runs in order.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()

    fun getCurrentProfile(): SoundProfile = profile

    fun setProfile(p: SoundProfile) {
        profile = p
        prefs.edit().putString("sound_profile", p.id).apply()
    }

    fun playStartTransmit() = play(Effect.START)
    fun playPTTStart() = play(Effect.START)
    fun playPTTEnd() = play(Effect.END)
    fun playPTTCancel() = play(Effect.CANCEL)
    fun playSquelchIntro() = play(Effect.SQUELCH)
    fun playHeartChord() = play(Effect.HEART)
    fun playVictory() = play(Effect.VICTORY)
    fun playNudge() = play(Effect.NUDGE)

    private fun play(effect: Effect) {
        // En silencio o vibración solo suena si "Sonar siempre en silencio" está activo.
        val ringer = (context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager)?.ringerMode
        // A null ringer mode (no AudioManager) counts as normal and the effect plays.
        if (ringer != null && ringer != android.media.AudioManager.RINGER_MODE_NORMAL &&
            !prefs.getBoolean("sound_in_silent", false)
        ) return
        // Captured now, so a profile change while the work is queued does not alter this effect.
        val perfil = profile
        worker.execute {
            try {
                val pcm = render(effect, perfil)
                if (pcm.isEmpty()) return@execute
                val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                    .apply { asShortBuffer().put(pcm) }.array()
                // USAGE_MEDIA so the effect also sounds when the ringer is silenced.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(bytes.size)
                    .build()
                // Static mode needs the whole clip written before play; the buffer is sized
                // exactly to the clip.
                try {
                    track.write(bytes, 0, bytes.size)
                    track.play()
                } finally {
                    // Released once the clip has had time to finish, even if write or play failed.
                    worker.schedule({
                        // The release delay is the clip length plus 100 ms. END, for example, is
                        // 1764 + 661 + 2646 = 5071 samples, and 5071 × 1000 / 22050 = 229 ms, so
                        // the track is released after 329 ms. runCatching keeps a failing stop
                        // from skipping release.
                        runCatching { track.stop() }
                        track.release()
                    }, pcm.size * 1000L / RATE + 100, TimeUnit.MILLISECONDS)
                }
            } catch (e: Exception) {
                Log.w("SoundEffectsManager", "No se pudo reproducir $effect: ${e.message}")
            }
        }
    }
}
