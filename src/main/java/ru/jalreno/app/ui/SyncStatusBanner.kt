/*
 * Draws a full-width status strip from UI state, choosing one colour and Russian label by
 * priority: syncing wins over pending changes, which wins over plain offline. The same colour is
 * used for the text and, at low opacity, for the background.
 */
package ru.jalreno.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class SyncStatusBanner(private val state: State<UiState>) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Colour and label: syncing, offline with pending changes, or plain offline
        val (color, text) = if (state.value.syncing) {
            Color(0xFF0F766E) to "Синхронизация…"
        } else if (state.value.pendingOpsCount > 0) {
            // With pendingOpsCount 3 and syncing false, this branch runs and the count 3 is
            // spliced into the label.
            Color(0xFFB45309) to "Офлайн · " + state.value.pendingOpsCount + " изменений ожидают синхронизации"
        } else {
            Color(0xFF64748B) to "Офлайн-режим"
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = color.copy(alpha = 0.12f),
        ) {
            Text(text = text, color = color)
        }
    }
}
