package com.ixmezo.rtu5024.backup

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

/**
 * Reines Protokoll zum Cloud-Backup einer Nummernliste: Kundenschlüssel erzeugen, normalisieren
 * und anzeigen, Zugangsschlüssel per PBKDF2 ableiten und Inhalts-Hash zur Änderungserkennung.
 *
 * Pure (ohne Android) für JVM-Tests.
 */
object CloudBackupProtocol {

    /** Länge des undurchsichtigen Kundenschlüssels; angezeigt als "XXXX-XXXX-XXXX-XXXX". */
    const val ID_LENGTH = 16
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"  // ohne 0,1,8,9

    /** Iterationen für die Ableitung des Zugangsschlüssels. */
    private const val AUTH_ITERATIONS = 120_000

    /** Erzeugt einen frischen, undurchsichtigen Kundenschlüssel. */
    fun newCustomerId(random: SecureRandom = SecureRandom()): String =
        (1..ID_LENGTH).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    /**
     * Normalisiert Nutzereingabe (Trennzeichen, Groß/Kleinschreibung) auf [ID_LENGTH] Zeichen.
     * Tipp-Verwechselungen werden aufgelöst: 0→O, 1→I, 8→B (die im Zeichensatz fehlen).
     * Null, wenn danach die Länge ODER ein Zeichen nicht stimmt.
     */
    fun normalizeId(input: String): String? {
        // Uppercasing comes first so lowercase input passes the alphabet check. Spaces and dashes
        // are dropped before the length check, so "abcd-efgh-jklm-pqrs" still counts 16.
        val cleaned = input.uppercase()
            .filterNot { it.isWhitespace() || it == '-' }
            .map {
                when (it) {
                    '0' -> 'O'
                    '1' -> 'I'
                    '8' -> 'B'
                    else -> it
                }
            }
            .joinToString("")
        // '9' is not remapped and not in the alphabet, so any input containing it yields null.
        return cleaned.takeIf { it.length == ID_LENGTH && it.all { c -> c in ALPHABET } }
    }

    /** Zeigt den Schlüssel in 4er-Gruppen ("ABCD-EFGH-JKLM-PQRS") — angenehm abzutippen. */
    fun formatId(id: String): String = id.chunked(4).joinToString("-")

    /**
     * Leitet den Zugangsschlüssel ab: PBKDF2-HMAC-SHA256 über das Passwort, gesalzen mit dem
     * Kundenschlüssel, als Hex-String.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun accessKey(customerId: String, password: CharArray): String {
        // The customer ID is part of the salt, so one password under two IDs gives two different
        // keys. Changing the prefix changes every derived key.
        val salt = "ixmezo-cloud-auth|$customerId".toByteArray(Charsets.UTF_8)
        // 256 bits gives 32 bytes, which become 64 lowercase hex characters.
        val spec = PBEKeySpec(password, salt, AUTH_ITERATIONS, 256)
        try {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return key.joinToString("") { "%02x".format(it) }
        } finally {
            // This runs even when key derivation throws, so the spec's password copy is always
            // cleared.
            spec.clearPassword()
        }
    }

    /**
     * Inhalts-Hash zur Änderungserkennung: SHA-256 des JSON-Inhalts OHNE den `createdAt`-Stempel,
     * damit ein neuer Zeitstempel allein den Hash nicht ändert.
     * Nicht-JSON fällt auf den Rohbyte-Hash zurück.
     */
    fun contentHash(plain: ByteArray): String {
        val canonical = try {
            // Only the top-level "createdAt" is removed. Input that fails to parse as a JSON
            // object falls back to the raw bytes, createdAt included.
            JSONObject(String(plain, Charsets.UTF_8)).apply { remove("createdAt") }.toString()
        } catch (_: Throwable) {
            null
        }
        val bytes = canonical?.toByteArray(Charsets.UTF_8) ?: plain
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }
}
