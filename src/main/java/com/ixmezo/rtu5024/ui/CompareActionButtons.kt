/*
 * Builds the row of buttons for one comparison difference, picking which buttons appear from its
 * kind and whether it carries an app entry. Each click handler is a small callable class held by
 * remember, so the same instance survives recomposition until its keys change. Adopting and local
 * removal call the view model at once. Writing to or deleting on the device only stores a cost
 * notice paired with a deferred view-model call in the shared pendingCostConfirmation state.
 */
package com.ixmezo.rtu5024.ui

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.compare.DeviceComparison
import com.ixmezo.rtu5024.data.AuthorizedNumber

// All actions stay disabled while a sync is in progress.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CompareActionButtons(
    difference: DeviceComparison.Difference,
    viewModel: IxmezoViewModel,
    context: Context,
    progress: State<IxmezoViewModel.SyncProgress?>,
    pendingCostConfirmation: MutableState<Pair<String, () -> Unit>?>,
) {
    // The adopt action applies to every kind except ONLY_APP, where there is no device entry for
    // it to act on.
    if (difference.kind != DeviceComparison.Kind.ONLY_APP) {
        // Reading progress.value here subscribes this composable to that state, so every button
        // switches between enabled and disabled as soon as the progress changes to or from null.
        TextButton(
            onClick = remember(viewModel, difference) {
                AdoptDeviceValueAction(viewModel, difference)
            },
            enabled = progress.value == null,
            content = AdoptDeviceValueLabel(context),
        )
    }
    // The write button depends only on an app entry being present, not on the kind, and its
    // remembered handler is keyed on that entry rather than on the whole difference.
    difference.local?.let { preset ->
        TextButton(
            onClick = remember(context, viewModel, preset) {
                WriteToDeviceAction(
                    context = context,
                    viewModel = viewModel,
                    preset = preset,
                    pendingCostConfirmation = pendingCostConfirmation,
                )
            },
            enabled = progress.value == null,
            content = WriteToDeviceLabel(context),
        )
    }
    // Deleting on the device is offered only when the slot exists solely on the device.
    if (difference.kind == DeviceComparison.Kind.ONLY_DEVICE) {
        TextButton(
            onClick = remember(context, viewModel, difference) {
                DeleteOnDeviceAction(
                    context = context,
                    viewModel = viewModel,
                    difference = difference,
                    pendingCostConfirmation = pendingCostConfirmation,
                )
            },
            enabled = progress.value == null,
            content = DeleteOnDeviceLabel(context),
        )
    }
    // Together with the check above, at most one of the two removal buttons shows for any
    // difference.
    if (difference.kind == DeviceComparison.Kind.ONLY_APP) {
        TextButton(
            onClick = remember(viewModel, difference) {
                RemoveLocallyAction(viewModel, difference)
            },
            enabled = progress.value == null,
            content = RemoveLocallyLabel(context),
        )
    }
}

/** Adopts the device's value for the slot into the app. */
internal class AdoptDeviceValueAction(
    private val viewModel: IxmezoViewModel,
    private val difference: DeviceComparison.Difference,
) : () -> Unit {
    override fun invoke() {
        // Only the slot position is handed over, so the difference's other fields play no part in
        // what is adopted.
        viewModel.adoptDeviceValue(difference.position)
    }
}

/** Writes the app's entry to the device by SMS, after the user confirms the cost. */
internal class WriteToDeviceAction(
    private val context: Context,
    private val viewModel: IxmezoViewModel,
    private val preset: AuthorizedNumber,
    private val pendingCostConfirmation: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        // Nothing is sent here: the authorize call is wrapped in a lambda and stored beside the
        // notice text, replacing any confirmation already pending, and it runs only when that
        // lambda is invoked. It uses the preset's own position, name and phone number as captured
        // when the handler was created.
        pendingCostConfirmation.value = context.getString(R.string.user_grant_cost_notice) to {
            viewModel.authorizeNumber(preset.name, preset.phoneNumber, preset.position)
        }
    }
}

/** Deletes the device's entry by SMS, after the user confirms the cost. */
internal class DeleteOnDeviceAction(
    private val context: Context,
    private val viewModel: IxmezoViewModel,
    private val difference: DeviceComparison.Difference,
    private val pendingCostConfirmation: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        // Like the write action, this only stages the delete call beside its notice, so a second
        // press before confirmation overwrites the earlier pair instead of queuing it.
        pendingCostConfirmation.value = context.getString(R.string.user_delete_cost_notice) to {
            viewModel.deleteNumber(difference.position)
        }
    }
}

/** Removes the app's entry; the device slot is empty, so no SMS is sent. */
internal class RemoveLocallyAction(
    private val viewModel: IxmezoViewModel,
    private val difference: DeviceComparison.Difference,
) : () -> Unit {
    override fun invoke() {
        // Unlike the two SMS actions, this runs immediately with no cost confirmation step.
        viewModel.deleteNumberLocally(difference.position)
    }
}

/**
 * The text is looked up through context.getString each time the returned lambda composes, not
 * through a Compose string resource call.
 */
internal fun AdoptDeviceValueLabel(context: Context): @Composable RowScope.() -> Unit = {
    Text(context.getString(R.string.compare_adopt))
}

internal fun WriteToDeviceLabel(context: Context): @Composable RowScope.() -> Unit = {
    Text(context.getString(R.string.compare_write_device))
}

internal fun DeleteOnDeviceLabel(context: Context): @Composable RowScope.() -> Unit = {
    Text(context.getString(R.string.compare_delete_device))
}

internal fun RemoveLocallyLabel(context: Context): @Composable RowScope.() -> Unit = {
    Text(context.getString(R.string.compare_remove_local))
}
