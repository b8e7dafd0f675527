package com.renvavan.localchat.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

class CryptoManager(context: Context) {

    /**
     * The own keypair and the peer public keys live in separate files; peer entries are keyed by
     * the decimal deviceId string.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("localchat_crypto", Context.MODE_PRIVATE)
    private val pubKeyPrefs: SharedPreferences = context.getSharedPreferences("localchat_peer_pubkeys", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    // session keys per peer deviceId (Long)
    private val sessionKeys = ConcurrentHashMap<Long, ByteArray>()

    // Long-term identity keypair
    val privateKey: X25519PrivateKeyParameters
    val publicKey: X25519PublicKeyParameters

    init {
        val privB64 = prefs.getString("private_key_b64", null)
        val pubB64 = prefs.getString("public_key_b64", null)

        // Both halves must be stored. If either is missing, a new pair is generated and overwrites
        // them, which changes the local device ID.
        if (privB64 != null && pubB64 != null) {
            val privBytes = Base64.decode(privB64, Base64.NO_WRAP)
            val pubBytes = Base64.decode(pubB64, Base64.NO_WRAP)
            privateKey = X25519PrivateKeyParameters(privBytes, 0)
            publicKey = X25519PublicKeyParameters(pubBytes, 0)
        } else {
            val generator = X25519KeyPairGenerator()
            generator.init(X25519KeyGenerationParameters(random))
            val keyPair = generator.generateKeyPair()
            privateKey = keyPair.private as X25519PrivateKeyParameters
            publicKey = keyPair.public as X25519PublicKeyParameters

            // apply() writes asynchronously, but the keys are already usable in memory.
            prefs.edit()
                .putString("private_key_b64", Base64.encodeToString(privateKey.encoded, Base64.NO_WRAP))
                .putString("public_key_b64", Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP))
                .apply()
        }

        // Precargar todas las claves públicas persistidas y derivar sus claves de sesión
        pubKeyPrefs.all.forEach { (key, value) ->
            val deviceId = key.toLongOrNull()
            // Non-numeric keys and non-string values are skipped; shouldSave = false avoids
            // rewriting entries just read.
            val pubB64 = value as? String
            if (deviceId != null && pubB64 != null) {
                val pubBytes = Base64.decode(pubB64, Base64.NO_WRAP)
                // La clave X25519 pública siempre mide exactamente 32 bytes
                if (pubBytes.size == 32) {
                    computeSessionKey(deviceId, pubBytes, shouldSave = false)
                }
            }
        }
    }

    /**
     * Raw bytes of the 32-byte X25519 public key.
     */
    fun getPublicKeyBytes(): ByteArray {
        return publicKey.encoded
    }

    /**
     * 4-byte compact device ID derived from SHA-256 of the public key.
     */
    fun getLocalDeviceId(): Long {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(getPublicKeyBytes())
        // Use first 4 bytes
        val buffer = ByteBuffer.wrap(hash.sliceArray(0..3))
        buffer.order(ByteOrder.BIG_ENDIAN)
        // Masks to an unsigned 32-bit value: hash bytes FF FF FF FF give int -1, returned as
        // 4294967295.
        return buffer.int.toLong() and 0xFFFFFFFFL
    }

    /**
     * Derives a session key (ChaCha20-Poly1305) for a peer using its X25519 public key.
     * @param peerDeviceId 4-byte device identifier of the peer.
     * @param peerPublicKeyBytes 32-byte public key of the peer.
     * @param shouldSave Persiste la clave pública si la derivación es exitosa.
     */
    fun computeSessionKey(peerDeviceId: Long, peerPublicKeyBytes: ByteArray, shouldSave: Boolean = true): ByteArray {
        // Reads 32 bytes from offset 0. If construction throws, neither the map nor the prefs are
        // touched.
        val peerPublicKey = X25519PublicKeyParameters(peerPublicKeyBytes, 0)
        val agreement = X25519Agreement()
        agreement.init(privateKey)
        
        val sharedSecret = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(peerPublicKey, sharedSecret, 0)

        // Derive session key via HKDF SHA-256
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        val salt = "LocalChatE2EESalt".toByteArray(Charsets.UTF_8)
        // HKDFParameters takes (ikm, salt, info), so the constant string is the salt and info is
        // empty. Both peers must use the same constant to derive the same key.
        hkdf.init(HKDFParameters(sharedSecret, salt, ByteArray(0)))
        
        val sessionKey = ByteArray(32)
        hkdf.generateBytes(sessionKey, 0, sessionKey.size)
        
        // Replaces any earlier key for this device.
        sessionKeys[peerDeviceId] = sessionKey
        
        // Guardar la clave pública del peer si se pide
        if (shouldSave) {
            pubKeyPrefs.edit()
                .putString(peerDeviceId.toString(), Base64.encodeToString(peerPublicKeyBytes, Base64.NO_WRAP))
                .apply()
        }
        
        return sessionKey
    }

    fun hasSessionKey(peerDeviceId: Long): Boolean {
        return sessionKeys.containsKey(peerDeviceId)
    }

    fun getSessionKey(peerDeviceId: Long): ByteArray? {
        return sessionKeys[peerDeviceId]
    }

    /**
     * Encrypts a private message.
     * @param plaintext raw text/compressed media bytes.
     * @param peerDeviceId target peer's device ID.
     * @return ciphertext prepended with the 12-byte nonce.
     */
    fun encryptPrivateMessage(plaintext: ByteArray, peerDeviceId: Long): ByteArray? {
        val key = sessionKeys[peerDeviceId] ?: return null
        
        // A fresh random 96-bit nonce is drawn per call; a nonce must never repeat under the same
        // key.
        val nonce = ByteArray(12)
        random.nextBytes(nonce)
        
        val cipher = ChaCha20Poly1305()
        val params = AEADParameters(KeyParameter(key), 128, nonce)
        cipher.init(true, params)
        
        // Output is the plaintext plus the 16-byte tag: 100 bytes become 116, then 128 with the
        // nonce.
        val output = ByteArray(cipher.getOutputSize(plaintext.size))
        val offset = cipher.processBytes(plaintext, 0, plaintext.size, output, 0)
        cipher.doFinal(output, offset)
        
        // Concatenate nonce + ciphertext
        return nonce + output
    }

    /**
     * Decrypts an encrypted private message.
     * @param encryptedData [nonce(12 bytes) | ciphertext].
     * @param peerDeviceId sender's device ID.
     * @return decrypted plaintext, or null if decryption fails or key is missing.
     */
    fun decryptPrivateMessage(encryptedData: ByteArray, peerDeviceId: Long): ByteArray? {
        // A missing key and a failed decryption both yield null.
        val key = sessionKeys[peerDeviceId] ?: return null
        if (encryptedData.size < 28) return null // 12 bytes nonce + 16 bytes tag minimum
        
        val nonce = encryptedData.sliceArray(0..11)
        val cipherText = encryptedData.sliceArray(12 until encryptedData.size)
        
        val cipher = ChaCha20Poly1305()
        val params = AEADParameters(KeyParameter(key), 128, nonce)
        cipher.init(false, params)
        
        // Sized for ciphertext minus the tag, so 116 bytes of ciphertext give 100 of plaintext.
        val output = ByteArray(cipher.getOutputSize(cipherText.size))
        return try {
            val len = cipher.processBytes(cipherText, 0, cipherText.size, output, 0)
            // doFinal checks the tag and throws on mismatch, so a wrong key or altered data
            // returns null.
            val finalLen = cipher.doFinal(output, len)
            output.sliceArray(0 until len + finalLen)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Encrypts a chunk of a media file (file transfers).
     */
    fun encryptChunk(rawChunk: ByteArray, peerDeviceId: Long): ByteArray? {
        // Each chunk gets its own nonce, so chunks carry the same 28-byte overhead as messages.
        return encryptPrivateMessage(rawChunk, peerDeviceId)
    }

    /**
     * Decrypts a chunk of a media file.
     */
    fun decryptChunk(cipherChunk: ByteArray, peerDeviceId: Long): ByteArray? {
        return decryptPrivateMessage(cipherChunk, peerDeviceId)
    }
}
