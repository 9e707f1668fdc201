/*
 * Save action that ignores blank names and passes the trimmed name with the current color and
 * icon. For example, "  Food " saves as "Food", and "   " saves nothing.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

class EditCategoryDialogSaveAction(private val onSave: (String, String, String) -> Unit, private val name: MutableState<String>, private val color: MutableState<String>, private val icon: MutableState<String>) : () -> Unit {
    override fun invoke() {
        if (name.value.isNotBlank()) onSave(name.value.trim(), color.value, icon.value)
    }
}
