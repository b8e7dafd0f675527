/*
 * Encrypts and decrypts mesh payloads with ChaCha20-Poly1305, using a key that is the SHA-256 of a
 * shared secret string, and derives the mesh topic from that key. An encrypted message is a
 * 12-byte nonce followed by the ciphertext and its 16-byte tag, and decrypt splits it the same
 * way. Peers built from the same secret share both key and topic.
 */
package com.renvavan.localchat.mqtt

import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * End-to-end encryption for mesh messages using ChaCha20-Poly1305.
 * The logical mesh topic derives from the configured key.
 */
class MeshCrypto(secretKey: String) {
    private val random = SecureRandom()

    val key32: ByteArray
    val topic: String

    init {
        // digest() resets the instance after each call, so it can be reused below to hash key32
        // alone.
        val digest = MessageDigest.getInstance("SHA-256")
        key32 = digest.digest(secretKey.toByteArray(Charsets.UTF_8))

        // Deriving a stable 20-character hexadecimal topic from the shared key.
        val topicDigest = digest.digest(key32)
        val hex = topicDigest.joinToString("") { "%02x".format(it) }
        topic = "lc/mesh/v2/${hex.substring(0, 20)}"
    }

    @Throws(InvalidCipherTextException::class)
    fun encrypt(rawBytes: ByteArray, fixedNonce: ByteArray? = null): ByteArray {
        // Without a fixedNonce, each call draws a fresh random 12-byte nonce.
        val nonce = fixedNonce ?: ByteArray(12).also(random::nextBytes)

        val cipher = ChaCha20Poly1305()
        // 128 is the tag length in bits, matching the 16-byte tag that decrypt checks for.
        val params = AEADParameters(KeyParameter(key32), 128, nonce)
        cipher.init(true, params)

        val output = ByteArray(cipher.getOutputSize(rawBytes.size))
        val length = cipher.processBytes(rawBytes, 0, rawBytes.size, output, 0)
        val finalLen = cipher.doFinal(output, length)

        // The result is sized from the bytes actually written rather than from the output buffer.
        val result = ByteArray(nonce.size + length + finalLen)
        System.arraycopy(nonce, 0, result, 0, nonce.size)
        System.arraycopy(output, 0, result, nonce.size, length + finalLen)

        return result
    }

    fun decrypt(encryptedBytes: ByteArray): ByteArray? {
        if (encryptedBytes.size < 12 + 16) return null // Nonce (12) + Tag (16) minimum

        val nonce = encryptedBytes.copyOfRange(0, 12)
        val ciphertextWithTag = encryptedBytes.copyOfRange(12, encryptedBytes.size)

        val cipher = ChaCha20Poly1305()
        val params = AEADParameters(KeyParameter(key32), 128, nonce)
        cipher.init(false, params)

        val output = ByteArray(cipher.getOutputSize(ciphertextWithTag.size))
        return try {
            val length = cipher.processBytes(ciphertextWithTag, 0, ciphertextWithTag.size, output, 0)
            // doFinal verifies the tag, so a wrong key or altered bytes throw here and return
            // null.
            val finalLen = cipher.doFinal(output, length)
            val decrypted = ByteArray(length + finalLen)
            System.arraycopy(output, 0, decrypted, 0, length + finalLen)
            decrypted
        } catch (e: Exception) {
            null
        }
    }
}
