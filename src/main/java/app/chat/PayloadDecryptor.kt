package app.chat

import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Decrypts push payloads: standard Base64 of a 12-byte IV followed by the AES-GCM ciphertext of
 * the UTF-8 JSON. A missing key, a wrong key or a bad payload throws.
 */
class PayloadDecryptor {
    fun decrypt(payload: String): String {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val bytes = Base64.getDecoder().decode(payload)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(KEY_ALIAS, null), GCMParameterSpec(128, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    companion object {
        const val KEY_ALIAS = "push_payload_key"
        private const val IV_SIZE = 12
    }
}
