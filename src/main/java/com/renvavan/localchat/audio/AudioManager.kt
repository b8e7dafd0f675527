package com.renvavan.localchat.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 🔊 AudioManager
 * Maneja la grabación y reproducción de audio AAC nativo usando MediaRecorder y MediaPlayer.
 */
class AudioManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: AudioManager? = null

        fun getInstance(context: Context): AudioManager {
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton never holds an Activity.
                // @Volatile makes the double-checked locking publish the instance correctly.
                instance ?: AudioManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // Recorder y archivo temp para Live Audio
    private var recorder: MediaRecorder? = null
    private var tempAudioFile: File? = null
    private var recordStartTime: Long = 0
    @Volatile private var metering: Boolean = false
    private var meterThread: Thread? = null

    // Mantiene el botón de micro bloqueado mientras el recorder cierra su archivo temporal.
    private val finishingRecording = AtomicBoolean(false)

    private val incomingVoiceQueue = IncomingVoiceQueue()
    /**
     * A single worker runs normalization jobs one at a time, in submission order.
     */
    private val playbackWorker = Executors.newSingleThreadExecutor()
    private val prefs = context.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)
    private val _voiceGainDb =
        MutableStateFlow(prefs.getFloat("voice_gain_db", 0f).coerceIn(0f, 18f))
    val voiceGainDb: StateFlow<Float> = _voiceGainDb.asStateFlow()

    private val _gainAvailable = MutableStateFlow(true)
    val gainAvailable: StateFlow<Boolean> = _gainAvailable.asStateFlow()

    fun setVoiceGainDb(value: Float) {
        // NaN and infinite values are ignored, and nothing is persisted for them.
        if (value.isFinite()) {
            val coerced = value.coerceIn(0f, 18f)
            _voiceGainDb.value = coerced
            prefs.edit().putFloat("voice_gain_db", coerced).apply()
        }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun startMetering() {
        metering = true
        meterThread = Thread {
            val buffer = ArrayDeque<Float>()
            // The window always holds 32 values. Each tick drops one and adds one, matching the
            // initial and reset lists.
            repeat(32) { buffer.addLast(0f) }
            while (metering) {
                try {
                    // MediaRecorder maxAmplitude: 0..32767; normalizar cada ~60ms
                    val amp = recorder?.maxAmplitude ?: 0
                    // Maps amplitude to 0..1, saturating at 12000. For example, 6000 gives 0.5,
                    // and anything from 12000 to 32767 gives 1.0.
                    val normalized = (amp / 12000f).coerceIn(0f, 1f)
                    buffer.removeFirst()
                    buffer.addLast(normalized)
                    _liveAudioLevels.value = buffer.toList()
                    // Actualizar duración
                    val elapsed = System.currentTimeMillis() - recordStartTime
                    _recordingDuration.value = elapsed / 1000.0
                    Thread.sleep(60)
                } catch (_: Exception) {
                    // Any failure, such as a recorder released between ticks, ends the metering
                    // loop instead of spinning.
                    break
                }
            }
        }.also { it.start() }
    }

    private fun stopMetering() {
        metering = false
        // The thread is not joined. It sees metering = false and exits after its current sleep of
        // at most 60 ms.
        meterThread = null
        _isRecording.value = false
        _recordingDuration.value = 0.0
        _liveAudioLevels.value = List(32) { 0f }
    }

    // Player y estado de Audio
    private var player: MediaPlayer? = null
    private var playbackFile: File? = null
    private var pendingSeek: Double? = null

    /** Sube cada vez que se reemplaza una reproducción; cierra la ventana de arranque. */
    @Volatile private var playbackGeneration: Long = 0

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _recordingDuration = MutableStateFlow(0.0)
    val recordingDuration: StateFlow<Double> = _recordingDuration.asStateFlow()

    private val _liveAudioLevels = MutableStateFlow(List(32) { 0f })
    val liveAudioLevels: StateFlow<List<Float>> = _liveAudioLevels.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _currentPlayingId = MutableStateFlow<String?>(null)
    val currentPlayingId: StateFlow<String?> = _currentPlayingId.asStateFlow()

    private val _playbackProgress = MutableStateFlow(0.0)
    val playbackProgress: StateFlow<Double> = _playbackProgress.asStateFlow()

    private val _playbackCurrentTime = MutableStateFlow(0.0)
    val playbackCurrentTime: StateFlow<Double> = _playbackCurrentTime.asStateFlow()

    private val _playbackDuration = MutableStateFlow(0.0)
    val playbackDuration: StateFlow<Double> = _playbackDuration.asStateFlow()

    // Utilidades de Squelch Intro
    private val sonidos by lazy { SoundEffectsManager.getInstance(context) }

    // Ticker (progreso en Main)
    private val progressTicker = object : Runnable {
        override fun run() {
            player?.let { mp ->
                if (_isPlaying.value) {
                    try {
                        // A duration that is not positive is replaced by 1, so the progress
                        // division never divides by zero.
                        val dur = if (mp.duration > 0) mp.duration else 1
                        _playbackCurrentTime.value = mp.currentPosition / 1000.0
                        _playbackProgress.value = (mp.currentPosition.toDouble() / dur).coerceIn(0.0, 1.0)
                    } catch (_: Exception) {}
                    // Reschedules only while playing. The ticker stops by itself once the player
                    // is gone or playback ends.
                    mainHandler.postDelayed(this, 100)
                }
            }
        }
    }

    // =====================
    // 🎙️ GRABACIÓN
    // =====================

    /**
     * Inicia la grabación y medición de audio de estilo walkie-talkie PTT.
     */
    fun startRecording() {
        // Refuses to start while a previous recording is still finishing, so the same temp file is
        // not reopened.
        if (finishingRecording.get() || _isRecording.value) return

        try {
            // Proteger reproducción actual
            stopPlayback(clearQueue = false)

            // Preparar archivo temporal AAC nativo para técnica raw
            tempAudioFile = File(context.cacheDir, "ptt_temp.aac")
            if (tempAudioFile?.exists() == true) {
                tempAudioFile?.delete()
            }

            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }

            // Se prueba primero AAC_ADTS y, si el teléfono lo rechaza, se cae a
            // MPEG-4 (contenedor .m4a). Escuchar la nota a medias solo sirve con AAC_ADTS.
            val aacAdtsDisponible = try {
                prepararGrabacion(MediaRecorder.OutputFormat.AAC_ADTS, tempAudioFile)
                true
            } catch (e: Exception) {
                Log.w("AudioManager", "Sin AAC_ADTS en este teléfono, se graba en MPEG-4: ${e.message}")
                // Empezar el segundo intento con un recorder limpio.
                try {
                    // A recorder whose prepare failed is not reused. A fresh instance is built for
                    // the second attempt.
                    recorder?.release()
                } catch (_: Exception) {}
                recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MediaRecorder(context)
                } else {
                    @Suppress("DEPRECATION") MediaRecorder()
                }
                tempAudioFile = File(context.cacheDir, "ptt_temp.m4a")
                prepararGrabacion(MediaRecorder.OutputFormat.MPEG_4, tempAudioFile)
                false
            }

            recorder?.start()
            recordStartTime = System.currentTimeMillis()
            _isRecording.value = true
            _recordingDuration.value = 0.0
            startMetering()
            if (!aacAdtsDisponible) {
                Log.w("AudioManager", "Nota de voz en contenedor: no se podrá oír a medias")
            }
        } catch (e: Exception) {
            Log.e("AudioManager", "Error al iniciar grabación: ${e.message}")
            try {
                recorder?.release()
            } catch (_: Exception) {}
            tempAudioFile?.delete()
            recorder = null
            stopMetering()
        }
    }

    /**
     * Aplica la misma configuración (calidad elegida, mono, encoder AAC) para
     * ambos formatos probados.
     */
    private fun prepararGrabacion(outputFormat: Int, destino: File?) {
        val calidad = VoiceTransferQuality.fromId(prefs.getString("localchat_voice_quality", null))
        recorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(outputFormat)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(calidad.sampleRate)
            setAudioEncodingBitRate(calidad.bitRate)
            setAudioChannels(1)
            setOutputFile(destino?.absolutePath)
            prepare()
        }
    }

    /**
     * Detiene la grabación y devuelve los bytes de audio (técnica raw).
     */
    fun stopRecording(onComplete: (ByteArray?, Double) -> Unit) {
        // Only one stop or cancel runs at a time. The flag also blocks startRecording and
        // drainIncoming until the recorder has been released and the temp file handled.
        if (!finishingRecording.compareAndSet(false, true)) return

        stopMetering()

        Thread {
            try {
                val elapsedSecs = (System.currentTimeMillis() - recordStartTime) / 1000.0

                // Evitar grabaciones inválidas (crash/silencio) en PTT muy cortos
                if (elapsedSecs < 0.45) {
                    // Very short presses are padded to 0.45 s before stop(). For example,
                    // releasing at 0.2 s sleeps 250 ms.
                    val espera = ((0.45 - elapsedSecs) * 1000).toLong()
                    if (espera > 0) {
                        Thread.sleep(espera)
                    }
                }

                recorder?.apply {
                    try {
                        // stop() can throw when almost no data was captured. release() must still
                        // run.
                        stop()
                    } catch (e: RuntimeException) {
                        Log.w("AudioManager", "Stop capturado con aviso: ${e.message}")
                    }
                    release()
                }
                recorder = null

                val bytes = tempAudioFile?.readBytes()
                tempAudioFile?.delete()

                // Measured after the padding wait, so it includes it, and it is never below 0.4 s.
                val finalDuration = Math.max(0.4, (System.currentTimeMillis() - recordStartTime) / 1000.0)

                // An empty or missing file is reported as (null, 0.0) instead of a zero-length
                // note.
                if (bytes != null && bytes.isNotEmpty()) {
                    onComplete(bytes, finalDuration)
                } else {
                    onComplete(null, 0.0)
                }
            } catch (e: Exception) {
                Log.e("AudioManager", "Error al detener grabación: ${e.message}")
                recorder = null
                onComplete(null, 0.0)
            } finally {
                finishingRecording.set(false)
                // Incoming notes queued while the mic was busy are only played now. The call is
                // posted because drainIncoming touches main-thread state.
                mainHandler.post { drainIncoming() }
            }
        }.start()
    }

    /**
     * Cancela la grabación sin enviar audio.
     */
    fun cancelRecording() {
        if (!finishingRecording.compareAndSet(false, true)) return

        stopMetering()
        Thread {
            try {
                recorder?.apply {
                    try { stop() } catch (_: Exception) {}
                    release()
                }
            } catch (_: Exception) {}

            recorder = null
            tempAudioFile?.delete()
            finishingRecording.set(false)
            mainHandler.post { drainIncoming() }
        }.start()
    }

    // =====================
    // 🔊 REPRODUCCIÓN
    // =====================

    /**
     * Encola una nota entrante respetando AutoPlay y el estado del PTT.
     */
    fun enqueueIncoming(audioData: ByteArray, messageId: String) {
        // Queue and playback state are only touched on the main thread. Calls from other threads
        // are re-posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { enqueueIncoming(audioData, messageId) }
            return
        }
        incomingVoiceQueue.offer(messageId, audioData, _currentPlayingId.value)
        drainIncoming()
    }

    private fun drainIncoming() {
        // With autoplay off, queued notes are discarded rather than kept for later.
        if (!prefs.getBoolean("autoplay_audio", true)) {
            incomingVoiceQueue.clear()
            return
        }
        // Plays the next note only when no recording is active or finishing and nothing is
        // playing.
        if (_isRecording.value || finishingRecording.get() || _currentPlayingId.value != null) return

        val next = incomingVoiceQueue.next() ?: return
        playAudio(next.data, next.id)
    }

    private fun playbackFinished(onFinished: () -> Unit) {
        stopPlayback(clearQueue = false)
        onFinished()
        drainIncoming()
    }

    /**
     * Reproduce una nota de voz.
     *
     * La nota se marca como reproduciéndose de inmediato; el audio se normaliza en
     * un hilo aparte y recién con todo listo arranca el MediaPlayer.
     */
    fun playAudio(audioData: ByteArray, messageId: String, onFinished: () -> Unit = {}) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { playAudio(audioData, messageId, onFinished) }
            return
        }
        if (_isRecording.value) return

        // Si se pulsa en la misma nota, actúa como stop.
        if (_currentPlayingId.value == messageId) {
            stopPlayback()
            return
        }

        stopPlayback(clearQueue = false)
        // Captured only after the stopPlayback call above has bumped the counter, so every earlier
        // job already differs from this value. Each later check compares against it, and any
        // mismatch means this note was replaced or stopped.
        val generation = playbackGeneration
        val ganancia = _voiceGainDb.value

        // La nota se marca como reproduciéndose de inmediato para que el botón dé feedback.
        _currentPlayingId.value = messageId
        _isPlaying.value = true

        playbackWorker.execute {
            var origen: File? = null
            var generado: File? = null
            try {
                origen = File.createTempFile(
                    "voice_",
                    ".${AudioFormatSniffer.extensionFor(audioData)}",
                    context.cacheDir
                )
                origen.writeBytes(audioData)

                // Otro audio pudo arrancar mientras se normalizaba: entonces el trabajo
                // se abandona sin tocar la nota vigente. Si la ganancia no se pudo
                // aplicar se reproduce tal cual (ruido antes que silencio).
                val archivoReproducir = try {
                    val normalizado = VoicePlaybackNormalizer.normalize(origen, ganancia) {
                        // Lets the normalizer give up midway once a newer playback or stop has
                        // bumped playbackGeneration.
                        generation != playbackGeneration
                    }
                    Pair(normalizado, true)
                } catch (e: Exception) {
                    // On normalization failure the original bytes play unmodified, and
                    // gainAvailable is set to false.
                    Pair(origen, false)
                }
                generado = archivoReproducir.first
                // When normalization fails, the original file is what gets played, so it must not
                // be deleted here.
                if (generado != origen) {
                    // El temporal original ya no se necesita: la nota sigue viva en su
                    // ByteArray, el archivo solo era para el normalizador.
                    origen.delete()
                }
                val archivoNormalizado = generado
                val aplicaGanancia = archivoReproducir.second
                mainHandler.post {
                    // The note may have been stopped or replaced while normalizing. The file was
                    // never handed to playbackFile, so it is deleted here to avoid leaking it in
                    // the cache dir.
                    if (generation != playbackGeneration) {
                        archivoNormalizado.delete()
                        return@post
                    }
                    _gainAvailable.value = aplicaGanancia
                    try {
                        playbackFile = archivoNormalizado

                        val newPlayer = MediaPlayer()
                        player = newPlayer
                        newPlayer.apply {
                            setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build()
                            )
                            setDataSource(archivoNormalizado.absolutePath)
                            setOnPreparedListener {
                                // Both checks are needed. A prepare from a released or superseded
                                // player must not start audio or overwrite the duration of the
                                // current note.
                                if (generation != playbackGeneration || player !== this) return@setOnPreparedListener
                                // Sonido de radio, luego la voz
                                sonidos.playSquelchIntro()
                                start()
                                // Si el usuario ya arrastró la nota antes del prepare,
                                // el salto pendiente se aplica aquí mismo.
                                pendingSeek?.let { seekAudio(it) }
                                pendingSeek = null
                                Log.d("AudioManager", "Playback started")

                                _playbackDuration.value = if (duration > 0) duration / 1000.0 else 0.0
                                startProgressTimer()
                            }
                            setOnErrorListener { _, _, _ ->
                                if (generation == playbackGeneration) playbackFinished(onFinished)
                                true
                            }
                            setOnCompletionListener {
                                if (generation == playbackGeneration) {
                                    sonidos.playPTTEnd()
                                    playbackFinished(onFinished)
                                }
                            }
                            // All listeners are attached before prepareAsync, so none of the
                            // callbacks can be missed.
                            prepareAsync()
                        }
                    } catch (e: Exception) {
                        Log.e("AudioManager", "Error reproduciendo audio: ${e.message}")
                        playbackFinished(onFinished)
                    }
                }
            } catch (e: Exception) {
                // Un temporal a medio escribir es basura, no audio.
                origen?.delete()
                // Cleans up on failure. generado is null unless the failure came after
                // normalization.
                generado?.delete()
                mainHandler.post {
                    if (generation == playbackGeneration) playbackFinished(onFinished)
                }
            }
        }
    }

    /**
     * Salta a un porcentaje específico (0.0 - 1.0) de la nota de voz.
     */
    fun seekAudio(percentage: Double) {
        // Stored before the player checks, so a seek made before prepare finishes is applied in
        // onPrepared.
        pendingSeek = percentage.coerceIn(0.0, 1.0)
        val mp = player ?: return
        if (!_isPlaying.value) return

        try {
            // Sin duración válida no hay posición a la que saltar.
            val duracionMs = mp.duration
            // The pending seek stays stored when there is no usable duration yet.
            if (duracionMs <= 0) return

            val targetPosition = (duracionMs * percentage.coerceIn(0.0, 1.0)).toInt()
            mp.seekTo(targetPosition)
            pendingSeek = null
            _playbackCurrentTime.value = targetPosition / 1000.0
            _playbackProgress.value = (targetPosition.toDouble() / duracionMs).coerceIn(0.0, 1.0)
        } catch (e: Exception) {
            // Reproductor aún no listo: el seek pendiente se aplicará en onPrepared
        }
    }

    private fun startProgressTimer() {
        mainHandler.removeCallbacks(progressTicker)
        mainHandler.postDelayed(progressTicker, 100)
    }

    private fun limpiarReproduccion() {
        mainHandler.removeCallbacks(progressTicker)
        _isPlaying.value = false
        _currentPlayingId.value = null
        _playbackProgress.value = 0.0
        _playbackCurrentTime.value = 0.0
        _playbackDuration.value = 0.0
    }

    /**
     * Detiene la reproducción actual.
     */
    fun stopPlayback(clearQueue: Boolean = true) {
        if (clearQueue) {
            incomingVoiceQueue.clear()
        }
        // Invalida cualquier playAudio() que todavía esté normalizando su nota:
        // no debe poder arrancar después de esta parada.
        pendingSeek = null
        // Bumping the generation before releasing the player invalidates in-flight normalization
        // jobs, queued posts and listeners of the old player.
        playbackGeneration++
        try {
            player?.apply {
                if (isPlaying) stop()
                release()
            }
        } catch (_: Exception) {}
        player = null
        // playbackFile is owned here. The normalized copy is deleted on every stop.
        playbackFile?.delete()
        playbackFile = null
        limpiarReproduccion()
    }
}
