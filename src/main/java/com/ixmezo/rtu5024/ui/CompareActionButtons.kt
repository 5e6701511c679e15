package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.compare.DeviceComparison

// All actions stay disabled while a sync is in progress.
@Composable
internal fun FlowRowScope.CompareActionButtons(
    difference: DeviceComparison.Difference,
    viewModel: IxmezoViewModel,
    context: android.content.Context,
    progress: State<IxmezoViewModel.SyncProgress?>,
    action: MutableState<Pair<String, () -> Unit>?>,
) {
    // The primary action applies to every kind except ONLY_APP, where there is no device entry for
    // it to act on.
    if (difference.kind != DeviceComparison.Kind.ONLY_APP) {
        TextButton(
            onClick = remember(viewModel, difference) {
                ComparePrimaryAction(viewModel, difference)
            },
            enabled = progress.value == null,
            content = ComparePrimaryLabel(context),
        )
    }
    // Shown for any kind once the difference has a local preset, so it can sit beside the other
    // buttons.
    difference.local?.let { preset ->
        TextButton(
            onClick = remember(context, viewModel, preset) {
                CompareLocalAction(
                    context = context,
                    viewModel = viewModel,
                    preset = preset,
                    action = action,
                )
            },
            enabled = progress.value == null,
            content = CompareLocalLabel(context),
        )
    }
    // ONLY_DEVICE and ONLY_APP exclude each other, so at most one of these two buttons appears.
    if (difference.kind == DeviceComparison.Kind.ONLY_DEVICE) {
        TextButton(
            onClick = remember(context, viewModel, difference) {
                CompareDeviceAction(
                    context = context,
                    viewModel = viewModel,
                    difference = difference,
                    action = action,
                )
            },
            enabled = progress.value == null,
            content = CompareDeviceLabel(context),
        )
    }
    if (difference.kind == DeviceComparison.Kind.ONLY_APP) {
        TextButton(
            onClick = remember(viewModel, difference) {
                CompareAppAction(viewModel, difference)
            },
            enabled = progress.value == null,
            content = CompareAppLabel(context),
        )
    }
}
