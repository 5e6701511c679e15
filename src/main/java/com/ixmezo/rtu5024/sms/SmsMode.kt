package com.ixmezo.rtu5024.sms

/**
 * Schaltet zwischen automatischem und manuellem SMS-Senden um.
 *
 * - manual = true:  SMS werden NICHT direkt aus der App gesendet.
 *                   Stattdessen wird die Standard-Nachrichten-App mit dem
 *                   Zieltext vorgefuellt ([ManualSms]), und der Benutzer
 *                   sendet dort selbst ab.
 * - manual = false: SMS werden direkt per [android.telephony.SmsManager]
 *                   versendet (benoetigt SEND_SMS).
 */
object SmsMode {

     /**
      * Fixed to false, so SmsManager is always used and SEND_SMS is required; changing the mode
      * needs a rebuild.
      */
     val manual: Boolean = false
}
