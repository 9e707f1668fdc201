/*
 * Callable that opens the header menu by setting the shared expanded flag to true.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

internal class ActiveListHeaderExpandMenu(
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
