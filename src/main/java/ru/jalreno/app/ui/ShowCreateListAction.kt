/*
 * No-argument callback that raises the flag for showing list creation; repeat calls leave it true.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

internal class ShowCreateListAction(private val showCreateList: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showCreateList.value = true
    }
}
