/*
 * Callable that clears the view model's current comparison when invoked.
 */
package com.ixmezo.rtu5024.ui

import com.ixmezo.rtu5024.IxmezoViewModel

internal class ClearComparisonAction(
    private val viewModel: IxmezoViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearComparison()
    }
}
