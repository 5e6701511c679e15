/*
 * Tests the SMS helpers directly with literal texts, so no device, Android or test setup is
 * needed. They cover reading device replies into values, normalizing and comparing phone numbers,
 * building per-model command texts, and deciding the device family from two probe results. Each
 * test compares exact strings, numbers, maps or enum values. No test depends on another or on the
 * order in which they run.
 */
package com.ixmezo.rtu5024.sms

import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.DeviceModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The SMS rules the jobs rest on: reply parsing, phone number matching, command texts, family verdict. */
class SmsRulesTest {

    @Test
    fun replyParserReadsEachReplyKind() {
        // The digits are taken from both the short "New Password:" reply and the longer sentence
        // reply.
        assertEquals("5678", ReplyParser.parseNewPassword("New Password:5678"))
        assertEquals("6666", ReplyParser.parseNewPassword("Password changed to 6666, please remember it carefully."))
        // The short code AU is read as authorized-only. The test below shows that the longer word
        // AUTHORIZED gives null.
        assertEquals(CallerMode.NUR_AUTORISIERTE, ReplyParser.parseCallerMode("AU"))
        assertEquals(CallerMode.ALLE, ReplyParser.parseCallerMode("Allow all numbers"))
        // The decimal comma in "9,5" is read as 9.5, and the delta of 0.0 demands that exact
        // value.
        assertEquals(9.5, ReplyParser.parseRelayTimeSeconds("Relay 1: 9,5 s")!!, 0.0)
        assertEquals(true, ReplyParser.parseNotificationEnabled("Relay action return SMS ON"))
        assertEquals(false, ReplyParser.parseNotificationEnabled("Relay action return SMS OFF"))
        // A row reading Empty maps its slot to null. Row 201 is left out because it lies above
        // maxUsers 200. The zero-padded slot numbers become plain ints.
        assertEquals(
            mapOf(1 to "004413500001111", 2 to null),
            ReplyParser.parseUserRows("001:004413500001111\n002: Empty\n201:004413500002222", maxUsers = 200),
        )
        // Only the number after the slot prefix is returned, and the From/To time window is
        // ignored.
        assertEquals(
            "004917099999999",
            ReplyParser.parsePhoneNumber("009:004917099999999 From:99-99-99,99:99 To: 99-99-99,99:99"),
        )
    }

    @Test
    fun replyParserLeavesOtherTextsUnread() {
        val error = "Command error, please resend command"
        assertNull(ReplyParser.parseNewPassword(error))
        assertNull(ReplyParser.parseCallerMode("AUTHORIZED"))
        assertNull(ReplyParser.parseRelayTimeSeconds("GOT 25 s"))
        assertNull(ReplyParser.parseNotificationEnabled(error))
        // Unreadable text gives an empty map here rather than null.
        assertTrue(ReplyParser.parseUserRows(error).isEmpty())
        assertNull(ReplyParser.parsePhoneNumber(error))
    }

    @Test
    fun phoneNumbersNormalizeAndMatchAcrossForms() {
        // A leading + is kept, while spaces and hyphens are dropped.
        assertEquals("+491701234567", normalizePhoneNumber("+49 170 1234567"))
        // A 00 prefix is turned into +.
        assertEquals("+491701234567", normalizePhoneNumber("0049 170-1234567"))
        // A national number starting with 0 keeps its 0, and the slash is removed.
        assertEquals("01701234567", normalizePhoneNumber("0170 / 1234567"))
        assertTrue(phoneNumbersMatch("+49 170 1234567", "0049 1701234567"))
        assertTrue(phoneNumbersMatch("+491701234567", "0170 1234567"))
        // Numbers match across forms: 0049 against a national 0 number gives true.
        assertTrue(phoneNumbersMatch("00491701234567", "01701234567"))
        assertTrue(phoneNumbersMatch("491701234567", "01701234567")) // a relay's digits without prefix
    }

    @Test
    fun phoneNumbersOfOtherLinesDoNotMatch() {
        // The national digits are the same, but the country codes 49 and 43 differ, so there is no
        // match.
        assertFalse(phoneNumbersMatch("+491701234567", "+431701234567"))
        assertFalse(phoneNumbersMatch("01701234567", "01711234567"))
        assertFalse(phoneNumbersMatch("+4912345", "012345")) // too short for the national comparison
        // Two empty strings never count as a match.
        assertFalse(phoneNumbersMatch("", ""))
    }

    @Test
    fun legacyProfileCommands() {
        val rtu5024 = DeviceCommands(DeviceModel.RTU5024)
        // The legacy format sends the new password twice.
        assertEquals("1234#PWD5678#PWD5678#", rtu5024.changePassword("1234", "5678"))
        // The number loses its spaces, and slot "1" is padded to three digits, "001".
        assertEquals("1234#TEL004413500001111#001#", rtu5024.authorizeNumber("1234", "0044 1350 0001111", "1"))
        assertEquals("1234#TEL002?", rtu5024.queryNumber("1234", "002"))
        // 9.5 seconds is sent as 19, twice the seconds. The test below shows 0 sent as the two
        // digits 00.
        assertEquals("1234#GOT19#", rtu5024.setRelayTime("1234", 9.5))
        assertEquals("1234#GOT00#", rtu5024.setRelayTime("1234", 0.0))
        assertEquals("1234#GOT?", rtu5024.queryRelayTime("1234"))
        // Switching notifications off on the legacy model takes a single command.
        assertEquals(listOf("1234#N#"), rtu5024.notificationCommands("1234", false))
        assertEquals("1234#M?", rtu5024.queryNotification("1234"))
        // RTU5015: two-digit slots, 64 users.
        val rtu5015 = DeviceCommands(DeviceModel.RTU5015)
        assertEquals("1234#TEL07?", rtu5015.queryNumber("1234", "7"))
        // Slot 65 lies above this model's 64 users, so the call throws instead of building a text.
        assertThrows(IllegalArgumentException::class.java) { rtu5015.queryNumber("1234", "65") }
    }

    @Test
    fun modernProfileCommands() {
        val rtu5034 = DeviceCommands(DeviceModel.RTU5034)
        // The modern format sends the password without # separators.
        assertEquals("1234P6666", rtu5034.changePassword("1234", "6666"))
        // Slot "9" becomes 009, and the number keeps only its digits.
        assertEquals("1234A009#004917099999999#", rtu5034.authorizeNumber("1234", "0049 170 99999999", "9"))
        assertEquals("1234A002#", rtu5034.queryNumber("1234", "2"))
        // Deleting is the query text followed by an empty number field, which gives the closing
        // "##".
        assertEquals("1234A002##", rtu5034.deleteNumber("1234", "2"))
        assertEquals("1234ALL#", rtu5034.allowAllCallers("1234"))
        assertEquals("1234AUT#", rtu5034.allowOnlyAuthorized("1234"))
        assertEquals("1234GOT030#", rtu5034.setRelayTime("1234", 30.0))
        // Relay time is sent as whole seconds in three digits: 30.0 gives 030, and 0.5 gives 000.
        assertEquals("1234GOT000#", rtu5034.setRelayTime("1234", 0.5))
        // Switching notifications off on the modern model takes two commands, in this order.
        assertEquals(listOf("1234GON##", "1234GOFF##"), rtu5034.notificationCommands("1234", false))
        assertEquals("1234CC", rtu5034.relayOn("1234"))
        assertEquals("1234EE", rtu5034.querySignalStrength("1234"))
        // RTU5025 V2.0: four-digit slots up to 3000.
        assertEquals("1234A0007#", DeviceCommands(DeviceModel.RTU5025).queryNumber("1234", "7"))
    }

    @Test
    fun familyVerdictFromTheAnsweredProbes() {
        assertEquals(FamilyDetection.Family.LEGACY, FamilyDetection.classify(legacyAnswered = true, modernAnswered = false))
        assertEquals(FamilyDetection.Family.MODERN, FamilyDetection.classify(legacyAnswered = false, modernAnswered = true))
        // When both probes answer, no family is picked; the verdict is AMBIGUOUS.
        assertEquals(FamilyDetection.Family.AMBIGUOUS, FamilyDetection.classify(legacyAnswered = true, modernAnswered = true))
        assertEquals(FamilyDetection.Family.NO_REPLY, FamilyDetection.classify(legacyAnswered = false, modernAnswered = false))
    }
}
