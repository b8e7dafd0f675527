/*
 * Tests UpdateManifest.parse. It takes a JSON envelope holding a base64 payload and a
 * SHA256withECDSA signature over it. It checks the signature against a given or built-in public
 * key, validates the payload's fields, and throws IllegalArgumentException on any failure.
 * isAllowedDownload separately accepts only one exact https URL shape on HOST.
 */
package com.renvavan.localchat.updates

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateManifestTest {
    private fun keyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private val keys = keyPair()
    /**
     * An EC public key's encoded form is X.509 SubjectPublicKeyInfo, passed to parse as base64.
     */
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val apk = "https://${UpdateManifest.HOST}/downloads/LocalChat-2.1.apk"

    /**
     * Builds a valid payload. Each pair in changes replaces the same key in the map, so a test can
     * spoil one field at a time.
     */
    private fun payload(vararg changes: Pair<String, Any>) = JSONObject(
        mapOf(
            "applicationId" to "com.renvavan.localchat", "versionCode" to 21, "versionName" to "2.1",
            "minSdk" to 26, "apkUrl" to apk, "sha256" to "ab".repeat(32), "sizeBytes" to 1234,
            "publishedAt" to "2026-01-01T00:00:00Z", "notes" to listOf("Arreglos"),
        ) + changes,
    ).toString()

    private fun envelope(payload: String, signer: KeyPair = keys): String {
        val bytes = payload.toByteArray()
        // Signs the exact payload bytes that the envelope carries as base64.
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(signer.private); update(bytes); sign() }
        val b64 = Base64.getEncoder()
        return JSONObject(mapOf("schemaVersion" to 1, "payload" to b64.encodeToString(bytes), "signature" to b64.encodeToString(sig))).toString()
    }

    @Test
    fun catalogSignedWithTheGivenKeyIsAccepted() {
        val update = UpdateManifest.parse(envelope(payload()), publicKey)
        assertEquals(21L, update.versionCode)
        assertEquals(apk, update.apkUrl)
        assertEquals(listOf("Arreglos"), update.notes)
        // The built-in release key does not accept it.
        assertThrows(IllegalArgumentException::class.java) { UpdateManifest.parse(envelope(payload())) }
    }

    @Test
    fun wrongSignatureHostOrFieldIsRefused() {
        fun refused(text: String) = assertThrows(IllegalArgumentException::class.java) { UpdateManifest.parse(text, publicKey) }
        refused(envelope(payload(), signer = keyPair()))
        refused(envelope(payload("apkUrl" to "https://otro.example/downloads/LocalChat-2.1.apk")))
        refused(envelope(payload("applicationId" to "com.otra.app")))
        refused(envelope(payload("versionCode" to 0)))
        // Uppercase hex is refused, so the digest must be lowercase.
        refused(envelope(payload("sha256" to "AB".repeat(32))))
        refused(envelope(payload("minSdk" to 25)))
        refused(envelope(payload("notes" to emptyList<String>())))
        // Text one byte over MAX_BYTES is refused whatever it holds.
        refused(" ".repeat(UpdateManifest.MAX_BYTES + 1))
    }

    @Test
    fun downloadsComeOnlyFromThePlainHttpsPath() {
        assertTrue(UpdateManifest.isAllowedDownload(apk))
        // Each variant changes one part of the URL: the scheme, the port, user info, a query, a
        // fragment, the directory, or a name that no longer ends in .apk.
        listOf(
            apk.replace("https", "http"),
            apk.replace(UpdateManifest.HOST, "${UpdateManifest.HOST}:8443"),
            apk.replace("://", "://u@"),
            "$apk?x=1",
            "$apk#f",
            apk.replace("/downloads/", "/otros/"),
            "https://${UpdateManifest.HOST}/downloads/LocalChat-2.1.apk.exe",
        ).forEach { assertFalse(it, UpdateManifest.isAllowedDownload(it)) }
    }
}
