/*
 * Text-change handler that writes each new value, untrimmed, into the name state.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

class EditCategoryDialogNameChange(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        name.value = text
    }
}
