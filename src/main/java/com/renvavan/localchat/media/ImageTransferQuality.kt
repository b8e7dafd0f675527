/*
 * Presets that pair a longest-side pixel limit with a JPEG quality for sending images.
 */
package com.renvavan.localchat.media

enum class ImageTransferQuality(
    val id: String,
    val displayName: String,
    val shortName: String,
    val maxDimension: Int,
    val compressionQuality: Int
) {
    FAST("fast", "Rápida / Ultraligera (50 KB)", "Rápida", 380, 30),
    BALANCED("balanced", "Equilibrada (120 KB - Recomendada)", "Equilibrada", 540, 48),
    HD("hd", "Alta Definición (250 KB)", "HD (250 KB)", 800, 70);

    companion object {
        fun fromId(id: String?): ImageTransferQuality {
            // A null or unknown id falls back to BALANCED.
            return entries.firstOrNull { it.id == id } ?: BALANCED
        }
    }
}
