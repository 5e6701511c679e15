package com.ixmezo.rtu5024.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.data.Gate
import java.text.DateFormat
import java.util.Date
import java.util.Locale

// Falls back to a numbered default name when the gate has no usable name of its own.
@Composable
fun gateName(gate: Gate?, gates: List<Gate>): String {
    val context = LocalContext.current
    val name = gate?.name
    return if (gate != null && !name.isNullOrBlank()) {
        name
    } else {
        // indexOf gives -1 for a null or unlisted gate, so those are numbered 1; the gate at index
        // 2 is numbered 3.
        context.getString(R.string.gate_default_name, gates.indexOf(gate).coerceAtLeast(0) + 1)
    }
}

private fun dateTime(millis: Long, locale: Locale): String {
    // Date and time both use the locale's SHORT style.
    val formatter = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
        locale,
    )
    return formatter.format(Date(millis))
}
