/*
 * Renders one comparison difference as a padded column. A title line joins the zero-padded slot
 * label with the kind of difference, and the app and device values follow when present. A flow row
 * of action buttons is delegated to CompareActionButtons, with the progress and
 * pendingCostConfirmation states passed straight through for the buttons to use.
 */
package com.ixmezo.rtu5024.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.compare.DeviceComparison
import com.ixmezo.rtu5024.data.RelayCredentials
import com.ixmezo.rtu5024.i18n.ltr

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.CompareDifferenceContent(
    difference: DeviceComparison.Difference,
    context: Context,
    credentials: State<RelayCredentials>,
    viewModel: IxmezoViewModel,
    progress: State<IxmezoViewModel.SyncProgress?>,
    pendingCostConfirmation: MutableState<Pair<String, () -> Unit>?>,
) {
    // With a slot digit count of three, position 7 yields a title starting "007 · " followed by
    // the text for the kind.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Title: slot label and the kind of difference
        Text(
            text = ltr(credentials.value.compareScreenSlot(difference.position)) + " \u00b7 " +
                context.getString(
                    when (difference.kind) {
                        // This when has no else branch, so it must name every Kind value to
                        // compile.
                        DeviceComparison.Kind.ONLY_DEVICE -> R.string.compare_only_device
                        DeviceComparison.Kind.ONLY_APP -> R.string.compare_only_app
                        DeviceComparison.Kind.DIFFERENT -> R.string.compare_different
                    }
                ),
            style = MaterialTheme.typography.titleMedium,
        )
        // The entry's name is appended in parentheses only when it is not blank: a name of "Gate"
        // gives " (Gate)", while an empty or spaces-only name adds nothing.
        difference.local?.let { local ->
            Text(context.getString(R.string.compare_app_value, ltr(local.phoneNumber)) + local.name.takeIf(String::isNotBlank)?.let { " ($it)" }.orEmpty())
        }
        // The device line is shown only when the difference carries a device phone number.
        difference.devicePhone?.let { phone ->
            Text(context.getString(R.string.compare_device_value, ltr(phone)))
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // FlowRow lets the buttons wrap onto a new line when they don't fit the available
            // width.
            CompareActionButtons(difference, viewModel, context, progress, pendingCostConfirmation)
        }
    }
}

// Slot numbers are zero-padded to the model's slot digit count
internal fun RelayCredentials.compareScreenSlot(position: Int) = position.toString().padStart(model.slotDigits, '0')
