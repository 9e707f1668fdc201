/*
 * Callable that closes the header menu by setting the shared expanded flag to false.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

internal class ActiveListHeaderCollapseMenu(
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
