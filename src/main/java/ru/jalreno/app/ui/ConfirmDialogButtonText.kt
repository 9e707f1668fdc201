/*
 * Draws the label given at construction as plain Text for the row scope it is called with.
 */
package ru.jalreno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ConfirmDialogButtonText(private val confirmText: String) {
    @Composable
    fun invoke(scope: RowScope) {
        Text(confirmText)
    }
}
