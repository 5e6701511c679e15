package com.ixmezo.rtu5024.backup

import java.nio.ByteBuffer
import java.security.SecureRandom

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Verschlüsselt und entschlüsselt Backups mit einem Kennwort
 * (PBKDF2-HMAC-SHA256 als Schlüsselableitung, AES-GCM als Chiffre).
 *
 * Format: Magic "TSB1" · Iterationen (4 Byte) · Salt (16 Byte) · IV (12 Byte) · Chiffrat.
 * Das Chiffrat enthält den GCM-Anhang; die gesamte Kopfzeile ist als AAD
 * geschützt, muss also unverändert ankommen.
 */
object BackupCodec {

    /**
     * Changing the magic or the header layout makes existing backups fail with
     * InvalidFormatException.
     */
    private val MAGIC = "TSB1".toByteArray(Charsets.US_ASCII)
    /**
     * The count is stored in every header, so changing it later still lets older backups decrypt
     * with their own count.
     */
    private const val ITERATIONS = 120_000

    /** Mindestlänge des Kennworts. */
    const val MIN_PASSWORD_LENGTH = 8

    /** Das Kennwort stimmt nicht — oder das Backup wurde verändert. */
    class WrongPasswordException : Exception()

    /** Die Daten sind kein gültiges Backup (Kennung, Länge oder Iterationszahl passen nicht). */
    class InvalidFormatException : Exception()

    fun encrypt(plain: ByteArray, password: CharArray, random: SecureRandom = SecureRandom()): ByteArray {
        require(password.size >= MIN_PASSWORD_LENGTH)

        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        /**
         * The header is 4 + 4 + 16 + 12 = 36 bytes. The full output is 36 + plaintext length + 16
         * bytes of GCM tag.
         */
        val header = ByteBuffer.allocate(MAGIC.size + 4 + salt.size + iv.size)
            .put(MAGIC)
            .putInt(ITERATIONS)
            .put(salt)
            .put(iv)
            .array()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.ENCRYPT_MODE,
                key(password, salt, ITERATIONS),
                GCMParameterSpec(128, iv),
            )
            // The AAD must be set before doFinal. Binding the header makes an edited iteration
            // count, salt or IV fail authentication instead of decrypting.
            updateAAD(header)
        }
        return header + cipher.doFinal(plain)
    }

    fun decrypt(data: ByteArray, password: CharArray): ByteArray {
        val headerSize = MAGIC.size + 4 + 16 + 12
        // At least one byte past the 36-byte header is required. A bare header is rejected as
        // invalid format.
        if (data.size <= headerSize || !data.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            throw InvalidFormatException()
        }

        val header = ByteBuffer.wrap(data)
            .apply { position(MAGIC.size) }
        val iterations = header.getInt()
        // This bounds the count read from the file, so a header cannot demand an extremely long or
        // a very short key derivation.
        if (iterations !in 10_000..10_000_000) throw InvalidFormatException()
        val salt = ByteArray(16).also { header.get(it) }
        val iv = ByteArray(12).also { header.get(it) }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                key(password, salt, iterations),
                GCMParameterSpec(128, iv),
            )
            // This authenticates the header bytes exactly as stored, matching what encrypt bound.
            updateAAD(data, 0, headerSize)
        }
        return try {
            cipher.doFinal(data, headerSize, data.size - headerSize)
        } catch (_: AEADBadTagException) {
            // Falsches Kennwort oder manipulierte Datei — beides lässt sich nicht unterscheiden.
            throw WrongPasswordException()
        }
    }

    private fun key(password: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        // A 256-bit derived key selects AES-256.
        val spec = PBEKeySpec(password, salt, iterations, 256)
        return try {
            val bytes = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
            SecretKeySpec(bytes, "AES")
        } finally {
            // Die Kopie des Kennworts in der Schlüssel-Spezifikation leeren.
            spec.clearPassword()
        }
    }
}
