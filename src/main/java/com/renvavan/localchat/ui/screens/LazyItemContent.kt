package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.ChatMessage
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.components.pedirLoQueFalta
import java.text.SimpleDateFormat

/**
 * Draws one chat row. All state is passed in, so each row reads the same shared state holders.
 */
internal class LazyItemContent(
    private val items: List<ChatMessage>,
    private val timeFormat: SimpleDateFormat,
    private val onNavigateLocation: (Double, Double, String) -> Unit,
    private val bleManager: BLEManager,
    private val activeLocationRadar: MutableState<NavigateLocationData?>,
    private val porPacketId: Map<Int, ChatMessage>,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val replyingTo: MutableState<ChatMessage?>,
    private val repairToast: MutableState<String?>,
    private val peer: DiscoveredPeer
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
// The index comes from the lazy list and must be within items.
val msg = items[index]

                    com.renvavan.localchat.ui.components.MediaMessageBubble(
                        msg = msg,
                        timeFormat = timeFormat,
                        onNavigateLocation = remember(
                            onNavigateLocation,
                        ) {
                            object : (Double, Double, String) -> Unit {
                                override fun invoke(lat: Double, lng: Double, label: String) {
                                    // The active radar target is cleared before the coordinates
                                    // are passed on.
                                    activeLocationRadar.value = null
                                    onNavigateLocation(lat, lng, label)
                                }
                            }
                        },
                        bleManager = bleManager,
                        // Bubble de respuesta: resolver el mensaje citado por
                        // packetId en el mapa precomputado (O(1) por fila).
                        quoted = msg.replyToPacketId?.let { porPacketId[it] },
                        onReply = ReplyAction(msg, focusRequester, keyboardController, replyingTo),
                        // Reparación por contenido: re-pedir solo las piezas que le
                        // falten al mensaje. El resultado se refleja en el toast.
                        onRepair = {
                repairToast.value =
                    pedirLoQueFalta(bleManager, msg.packetId, msg.senderId)
            },
                        // Borrado para ambos: se pide al otro que borre el mensaje.
                        onDeleteForEveryone = { bleManager.deleteMessageRemotely(msg.packetId, peer.deviceId) },
                        // Borrado solo local.
                        onDeleteForMe = { bleManager.deleteLocalMessage(msg.id, peer.deviceId) },
                        onPhotoSaved = {
                // Se manda al otro un aviso de que se guardó la foto.
                bleManager.sendPhotoSavedAlert(peer.deviceId)
            },
                    )
    }
}
