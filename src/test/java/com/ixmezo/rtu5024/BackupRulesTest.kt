/*
 * Checks backup and health rules directly, without screens. It covers the BackupCodec container
 * and its failures, and BackupManager import across gates. It also covers how CloudBackup maps
 * server errors to exceptions, the customer id and access key formats, and HealthPolicy's amounts
 * and thresholds. sealed is one container of "{}" shared by the codec tests. fails runs a
 * suspending block and asserts the type of exception it throws.
 */
package com.ixmezo.rtu5024

import com.ixmezo.rtu5024.backup.*
import com.ixmezo.rtu5024.data.*
import com.ixmezo.rtu5024.health.HealthPolicy
import java.nio.ByteBuffer
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules under jobs 13-15: backup codec and import, cloud protocol and errors, health policy. */
@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestHost.installStubs()
    private val pw = "geheim123".toCharArray()
    private val sealed = BackupCodec.encrypt("{}".toByteArray(), pw)

    private fun <T : Throwable> fails(type: Class<T>, block: suspend () -> Unit) = assertThrows(type) { runBlocking { block() } }

    @Test
    fun codecRoundTripRejectsWrongPasswordAndTampering() {
        // The container is 36 bytes before the data, the 2 bytes of "{}" and 16 more; the
        // iteration count is the int at offset 4.
        assertEquals(36 + 2 + 16, sealed.size)
        assertEquals("{}", String(BackupCodec.decrypt(sealed, pw)))
        // Encrypting the same input twice gives different bytes.
        assertFalse(sealed.contentEquals(BackupCodec.encrypt("{}".toByteArray(), pw)))
        // A password as short as "kurz" is refused before anything is encrypted.
        fails(IllegalArgumentException::class.java) { BackupCodec.encrypt(sealed, "kurz".toCharArray()) }
        fails(BackupCodec.WrongPasswordException::class.java) { BackupCodec.decrypt(sealed, "geheim124".toCharArray()) }
        // Iteration count (still in range), salt, IV, ciphertext.
        for (i in listOf(7, 10, 30, sealed.size - 1)) {
            val tampered = sealed.copyOf().also { it[i] = (it[i] + 1).toByte() }
            fails(BackupCodec.WrongPasswordException::class.java) { BackupCodec.decrypt(tampered, pw) }
        }
    }

    @Test
    fun badFormatIsRejected() {
        fun iterations(n: Int) = sealed.copyOf().also { ByteBuffer.wrap(it).putInt(4, n) }
        // Each of these counts as bad format: a wrong first byte, a container cut off after its 36
        // header bytes, and iteration counts of 9,999 and 10,000,001.
        for (bad in listOf(sealed.copyOf().also { it[0] = 'X'.code.toByte() }, sealed.copyOf(36), iterations(9_999), iterations(10_000_001))) {
            fails(BackupCodec.InvalidFormatException::class.java) { BackupCodec.decrypt(bad, pw) }
        }
        // The import refuses text that is not JSON, version 2, and JSON without the format field.
        for (bad in listOf("kein json", """{"format":"ixmezo-backup","version":2,"gates":[]}""", """{"version":1,"gates":[]}""")) {
            fails(BackupCodec.InvalidFormatException::class.java) { BackupManager.import(app, bad.toByteArray()) }
        }
    }

    @Test
    fun importAcrossGatesSkipsKnownRelays() = runBlocking {
        val registry = GateRegistry.get(app)
        RelayCredentialsStore.get(app, DEFAULT_GATE).save("+436641111111", "1234")
        val garage = registry.add("Garage")
        RelayCredentialsStore.get(app, garage.id).save("+436642222222", "5678", "Europe/Vienna", DeviceModel.RTU5025)
        val credentials = RelayCredentialsStore.get(app, garage.id).credentials.value
        val settings = GateSettings(healthIntervalHours = 72, balanceCents = 1500, costPerReplyCents = 9, warnBelowCents = 200, validUntilEpochDay = 20_000)
        GateSettingsStore.get(app, garage.id).update { settings }
        val number = AuthorizedNumber(3, "Bert", "+436603333333", ValueSource.DEVICE, 5L)
        AppDatabase.getInstance(app, garage.id).run {
            authorizedNumberDao().upsert(number)
            temporaryAccessDao().upsert(TemporaryAccess(7, "+436604444444", "2", 9_000_000_000_000, "t", "SENDING", 9L, "Europe/Vienna", "k1"))
            csvImportDao().insert(CsvImportEntry("k1", "src", "+436604444444", 9_000_000_000_000, 7, "GRANTED", 1L))
        }
        val backup = BackupManager.export(app)

        // The garage's data is deleted, so the import must create that gate again.
        deleteGateData(app, garage.id)
        // The first relay is still here, now under its national spelling.
        RelayCredentialsStore.get(app, DEFAULT_GATE).save("06641111111", "1234")
        assertEquals(BackupManager.ImportResult(imported = 1, skipped = 1), BackupManager.import(app, backup))
        assertEquals("06641111111", RelayCredentialsStore.get(app, DEFAULT_GATE).credentials.value.phoneNumber)
        val restored = registry.gates.value.single { it.id != DEFAULT_GATE }
        assertEquals("Garage", restored.name)
        assertEquals(credentials, RelayCredentialsStore.get(app, restored.id).credentials.value)
        assertEquals(settings, GateSettingsStore.get(app, restored.id).settings.value)
        val db = AppDatabase.getInstance(app, restored.id)
        assertEquals(listOf(number), db.authorizedNumberDao().getAll())
        // A send that the backup caught midway counts as failed.
        assertEquals("FAILED" to "k1", db.temporaryAccessDao().get(7)!!.let { it.status to it.sourceKey })
        assertEquals("GRANTED", db.csvImportDao().get("k1")?.status)
        // A second import of the same backup skips both gates.
        assertEquals(BackupManager.ImportResult(0, 2), BackupManager.import(app, backup))
    }

    @Test
    fun cloudErrorsMapToTheirExceptions() = runBlocking {
        RelayCredentialsStore.get(app, DEFAULT_GATE).save("+436641111111", "1234")
        // A freshly generated id has no backup on the server.
        fails(CloudBackup.NotFoundException::class.java) { CloudBackup.restore(app, CloudBackupProtocol.newCustomerId(), "geheim123") }
        CloudBackup.enable(app, "geheim123")
        // A limit of 0 makes backupNow fail with RateLimitedException; finally puts the limit of
        // 60 back even when the assertion fails.
        server.setRateLimit(0, 60_000)
        try {
            fails(CloudBackup.RateLimitedException::class.java) { CloudBackup.backupNow(app) }
        } finally {
            server.setRateLimit(60, 60_000)
        }
        // The failed upload is recorded in the cloud state.
        assertTrue(CloudBackup.init(app).value.lastFailed)
    }

    @Test
    fun customerIdsAndAccessKeys() {
        val id = CloudBackupProtocol.newCustomerId()
        // Ids are 16 characters from A-Z and 2-7.
        assertTrue(Regex("[A-Z2-7]{16}").matches(id))
        // normalizeId undoes formatId and lowercase.
        assertEquals(id, CloudBackupProtocol.normalizeId(CloudBackupProtocol.formatId(id).lowercase()))
        // Digits missing from the alphabet are read as the letters they resemble.
        assertEquals("OIBCDEFGHIJKLMNO", CloudBackupProtocol.normalizeId(" 01 8c-defg hijk lmno"))
        // A 9, 15 or 17 characters, or an underscore each yield null.
        for (bad in listOf("ABCDEFGHIJKLMNO9", "ABCDEFGHIJKLMNO", "ABCDEFGHIJKLMNOPQ", "ABCDEFGHIJKLMNO_")) {
            assertNull(bad, CloudBackupProtocol.normalizeId(bad))
        }
        val key = CloudBackupProtocol.accessKey(id, pw)
        // The key is 64 lowercase hex characters and changes with the id.
        assertTrue(Regex("[0-9a-f]{64}").matches(key))
        assertNotEquals(key, CloudBackupProtocol.accessKey(CloudBackupProtocol.newCustomerId(), pw))
    }

    @Test
    fun healthRulesAndAmounts() {
        // Enabling alone sets lastProbeAt; only a probe that went out (healthRefAt) waits for a reply.
        val probe = GateSettings(lastProbeAt = 1_000, healthRefAt = 1_000)
        // A reply at 999 is older than the probe at 1,000, so the gate still waits; a reply at
        // exactly 1,000 counts.
        assertEquals(listOf(false, true, false), listOf(GateSettings(lastProbeAt = 1_000), probe.copy(lastReplyAt = 999), probe.copy(lastReplyAt = 1_000)).map(HealthPolicy::awaitingReply))
        // 10.00 less 4 replies at 0.50 = 8.00
        val balance = GateSettings(balanceCents = 1_000, costPerReplyCents = 50, repliesSinceBalance = 4)
        // With 8.00 left, a threshold of 801 warns, 800 does not, and settings without balance
        // data never warn.
        assertEquals(listOf(true, false, false, false), listOf(balance.copy(warnBelowCents = 801), balance.copy(warnBelowCents = 800), balance, GateSettings(warnBelowCents = 800)).map(HealthPolicy::lowBalance))
        val today = LocalDate.of(2025, 3, 10)
        // Validity warns from 7 days ahead and after it has passed; 8 days ahead or no date does
        // not warn.
        assertEquals(listOf(false, false, true, true), listOf(null, today.plusDays(8), today.plusDays(7), today.minusDays(1)).map {
            HealthPolicy.validityEnding(GateSettings(validUntilEpochDay = it?.toEpochDay()), today)
        })
        // Cents are formatted with the locale's grouping and decimal mark, keeping the sign.
        assertEquals(listOf("1,234.50", "-0.30"), listOf(123_450L, -30L).map { HealthPolicy.formatAmount(it, Locale.US) })
        assertEquals("12,05", HealthPolicy.formatAmount(1_205, Locale.GERMANY))
        // Comma or dot, surrounding spaces and a bare ".5" are accepted; three decimals, two
        // separators, negatives, letters and blank give null.
        assertEquals(
            listOf(1_200L, 1_250L, 1_205L, 50L, null, null, null, null, null),
            listOf("12", " 12,5 ", "12.05", ".5", "12.345", "1.2.3", "-1", "abc", "").map(HealthPolicy::parseAmount),
        )
    }
}
