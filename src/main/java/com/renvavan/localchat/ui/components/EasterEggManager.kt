package com.renvavan.localchat.ui.components

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import com.renvavan.localchat.audio.SoundEffectsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decide QUÉ easter-egg dispara cada mensaje y mantiene el efecto activo.
 * Singleton ligero; no depende de la UI.
 */
object EasterEggManager {
    private val _activeEffect = MutableStateFlow<EasterEggType?>(null)
    val activeEffect: StateFlow<EasterEggType?> = _activeEffect.asStateFlow()


    // Contador de disparos.
    private val _triggerId = MutableStateFlow(0)
    val triggerId: StateFlow<Int> = _triggerId.asStateFlow()

    // Intensidad de sacudida acumulada por los nudges.
    private val _shakeAmount = MutableStateFlow(0f)
    val shakeAmount: StateFlow<Float> = _shakeAmount.asStateFlow()

    // App en primer plano; se pasa a SurprisePolicy al aceptar un comando.
    private var foreground = false
    private val surprisePolicy = SurprisePolicy()

    /** Notifica el estado foreground de la app. */
    fun setForeground(active: Boolean) {
        foreground = active
        // Al salir a segundo plano se descarta un efecto Duck o ShootingStars activo.
        if (!active &&
            (_activeEffect.value is EasterEggType.Duck || _activeEffect.value == EasterEggType.ShootingStars)
        ) {
            _activeEffect.value = null
        }
    }

    /**
     * Dispara un easter-egg si [text] (contenido íntegro de un mensaje) es un
     * comando de SurprisePolicy o únicamente emoji permitido. Debe llamarse
     * desde el hilo principal; si no lo está, se redespacha. El sonido se omite
     * si [playSound] es falso.
     */
    fun triggerIfApplicable(context: Context, text: String, playSound: Boolean = true) {
        // Every state change runs on the main looper. This keeps read-modify-write steps like `+=
        // 1` from losing updates between threads.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { triggerIfApplicable(context, text, playSound) }
            return
        }
        // ¿Es un comando de easter-egg? Se evalúa ANTES que los emotes.
        if (SurprisePolicy.kind(text) != null) {
            when (surprisePolicy.accept(text, foreground, SystemClock.elapsedRealtime())) {
                SurprisePolicy.Kind.DUCK -> disparar(EasterEggType.Duck(playSound))
                SurprisePolicy.Kind.STARS -> disparar(EasterEggType.ShootingStars)
                else -> Unit
            }
            return
        }
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return

        val sonido = SoundEffectsManager.getInstance(context)
        val handler = Handler(Looper.getMainLooper())
        val hearts = setOf(
            "❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "🤎",
            "💔", "❤️‍🔥", "❤️‍🩹", "💖", "💗", "💓", "💞", "💕", "💘", "💝", "❣️", "🫶"
        )
        val celebration = setOf("🎉", "🎊", "🥳", "🎈", "🍾", "✨", "🎇", "🎆")
        val nudge = setOf("🫨", "📳", "💥")
        val walkie = setOf("📞", "☎️", "📱", "📲", "📟", "🚨", "🤙")

        when {
            esSoloEstos(trimmed, hearts) -> {
                val first = graphemes(trimmed).firstOrNull() ?: "❤️"
                disparar(EasterEggType.Hearts(first))
                if (playSound) sonido.playHeartChord()
            }
            esSoloEstos(trimmed, celebration) -> {
                disparar(EasterEggType.Confetti)
                if (playSound) sonido.playVictory()
                vibrar(context, 45)
            }
            esSoloEstos(trimmed, nudge) -> {
                disparar(EasterEggType.Nudge)
                if (playSound) sonido.playNudge()
                vibrar(context, 60)
                // Each nudge adds 3, and nothing in this object lowers the value, so two nudges
                // give 6.
                _shakeAmount.value += 3f
                // Segundo pulso de vibración y luego se limpia el efecto Nudge.
                handler.postDelayed({ vibrar(context, 90) }, 300)
                // The effect is only cleared if it is still Nudge. An effect fired within the 750
                // ms stays.
                handler.postDelayed({ if (_activeEffect.value is EasterEggType.Nudge) _activeEffect.value = null }, 750)
            }
            esSoloEstos(trimmed, walkie) -> {
                disparar(EasterEggType.WalkieRing)
                if (playSound) playWalkieCallingSequence(context, sonido)
            }
        }
    }

    private fun disparar(efecto: EasterEggType) {
        // StateFlow drops values equal to the current one. The counter still changes when the same
        // effect repeats, such as Confetti twice.
        _triggerId.value += 1
        _activeEffect.value = efecto
    }

    /** Limpia el efecto si sigue siendo el indicado (fin de animación). */
    fun clear(effect: EasterEggType) {
        // Uses equality, so a different effect that replaced this one is kept.
        if (_activeEffect.value == effect) _activeEffect.value = null
    }

    /** Secuencia de llamada walkie: 3 anillos cortos + corte. */
    private fun playWalkieCallingSequence(context: Context, sonidos: SoundEffectsManager) {
        val handler = Handler(Looper.getMainLooper())
        // Rings go off at 0, 400 and 800 ms, and the end sound plays 500 ms after the last ring.
        repeat(3) { index ->
            handler.postDelayed({
                sonidos.playPTTStart()
                vibrar(context, 90)
            }, (index * 400).toLong())
        }
        handler.postDelayed({ sonidos.playPTTEnd() }, 1300L)
    }

    private fun vibrar(context: Context, millis: Long) {
        // Any failure, such as a missing service or permission, just skips the vibration.
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {
        }
    }

    /**
     * Verdadero si el string recortado está en el conjunto o se compone de 1 a 3
     * grafemas, todos del conjunto.
     */
    private fun esSoloEstos(trimmed: String, conjunto: Set<String>): Boolean {
        // A listed entry matches whole. Otherwise 1 to 3 listed graphemes are needed: "🎉🎉🎉"
        // passes, "🎉🎉🎉🎉" and "🎉a" do not.
        if (trimmed in conjunto) return true
        val partes = graphemes(trimmed)
        if (partes.isEmpty() || partes.size > 3) return false
        return partes.all { it in conjunto }
    }
}
