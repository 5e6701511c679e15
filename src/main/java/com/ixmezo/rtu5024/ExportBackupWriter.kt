/*
 * Saves raw bytes to a content URI.
 */
package com.ixmezo.rtu5024

import android.app.Application
import android.net.Uri

internal object ExportBackupWriter {
    suspend fun write(
        app: Application,
        uri: Uri,
        data: ByteArray
    ) {
        // Mode wt truncates prior content; use closes the stream even if the write throws.
        app.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(data) }
    }
}
