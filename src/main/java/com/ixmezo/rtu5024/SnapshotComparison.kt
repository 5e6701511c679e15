/*
 * Compares local authorized numbers with a device snapshot, returning null instead of comparing
 * when the snapshot is empty.
 */
package com.ixmezo.rtu5024

import com.ixmezo.rtu5024.compare.DeviceComparison
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.DeviceSnapshotEntry

internal object SnapshotComparison {
    suspend fun compare(local: List<AuthorizedNumber>, snapshot: List<DeviceSnapshotEntry>) =
        if (snapshot.isEmpty()) null else DeviceComparison.compare(local, snapshot)
}
