/*
 * Reads every byte from a content URI and closes the stream afterward.
 */
package com.ixmezo.rtu5024

import android.app.Application
import android.net.Uri

internal object ImportBackupReader {
    suspend fun read(app: Application, uri: Uri) =
        app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}
