/*
 * Turns a signed update envelope in JSON text into an AppUpdate; any failed check throws instead
 * of returning. parse bounds the size and schema, verifies a SHA256withECDSA signature over the
 * decoded payload bytes with the embedded key, then reads and range-checks each payload field.
 * parse uses isAllowedDownload for the APK URL, and that method returns false rather than throwing
 * on a malformed URI.
 */
package com.renvavan.localchat.updates

import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

object UpdateManifest {
    const val ENDPOINT = "https://localchat.example/updates/android/latest.json"
    const val HOST = "localchat.example"
    // Base64 SubjectPublicKeyInfo of the P-256 release-signing key.
    const val PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAENxdMAEO6OCke56eICNBfXEtwgpcuz8kcIsWws80GakHvPtNc+xB3pKIFWlCD0NQppwMOm6ScdqNUonU77qn4mg=="
    const val MAX_BYTES = 64 * 1024

    fun parse(envelopeText: String, publicKey: String = PUBLIC_KEY): AppUpdate {
        // The limit counts UTF-8 bytes, so a multibyte character counts more than once.
        require(
            envelopeText.toByteArray().size <=
                MAX_BYTES,
        )
        val envelope = JSONObject(envelopeText)
        require(envelope.getInt("schemaVersion") == 1)
        val payloadBytes = Base64.getDecoder().decode(envelope.getString("payload"))
        val signature = Base64.getDecoder().decode(
            envelope.getString("signature"),
        )
        require(payloadBytes.size <= 32768)
        require(signature.size in 64..80)
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(
                KeyFactory.getInstance("EC")
                    .generatePublic(
                    X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)),
                ),
            )
            // The signature covers the raw payload bytes, so the payload is verified before it is
            // parsed, and none of its fields are read until verify passes.
            update(payloadBytes)
        }
        if (!verifier.verify(signature)) throw IllegalArgumentException("Firma de actualización no válida")
        val payload = JSONObject(String(payloadBytes))
        require(payload.getString("applicationId") == "com.renvavan.localchat")
        val versionCode = payload.getLong("versionCode")
        val versionName = payload.getString("versionName")
        val minSdk = payload.getInt("minSdk")
        val apkUrl = payload.getString("apkUrl")
        val sha256 = payload.getString("sha256")
        val sizeBytes = payload.getLong("sizeBytes")
        val publishedAt = payload.getString("publishedAt")
        // versionCode is read as a Long but must fit in a positive Int.
        require(versionCode in 1..Int.MAX_VALUE)
        require(versionName.matches(Regex("[0-9][A-Za-z0-9.+_-]{0,39}")))
        require(minSdk in 26..100)
        require(
            isAllowedDownload(apkUrl),
        )
        require(sha256.matches(Regex("[a-f0-9]{64}")))
        require(sizeBytes in 1..256L * 1024 * 1024)
        require(publishedAt.length in 10..40)
        val notesArray = payload.getJSONArray("notes")
        // 1..<21 allows 1 to 20 notes, and each note must be 1 to 1000 characters.
        require(notesArray.length() in 1..<21)
        val notes = buildList {
            for (i in 0 until notesArray.length()) {
                val note = notesArray.getString(i)
                require(
                    note.length in 1..<1001,
                )
                add(note)
            }
        }
        return AppUpdate(
            versionCode = versionCode,
            versionName = versionName,
            minSdk = minSdk,
            apkUrl = apkUrl,
            sha256 = sha256,
            sizeBytes = sizeBytes,
            notes = notes,
            publishedAt = publishedAt,
        )
    }

    fun isAllowedDownload(value: String): Boolean = runCatching {
        val uri = URI(value)
        // A port of -1 means the URI has no explicit port, so any written port, even 443, is
        // rejected; the path must be a single LocalChat-*.apk file directly under /downloads.
        uri.scheme == "https" && uri.host == HOST && uri.port == -1 && uri.userInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment ==
            null &&
            uri.rawPath.matches(Regex("/downloads/LocalChat-[A-Za-z0-9._-]+\\.apk"))
    }.getOrDefault(false)
}
