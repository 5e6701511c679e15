package com.ixmezo.rtu5024.sms

/**
 * Whether an activity of the app is started (between onStart and onStop). [ManualSms] posts a
 * reminder instead of opening the SMS app when none is.
 */
object AppVisibility {

    @Volatile
    var visible: Boolean = false
        private set

    fun onStart() {
        visible = true
    }

    fun onStop() {
        visible = false
    }
}
