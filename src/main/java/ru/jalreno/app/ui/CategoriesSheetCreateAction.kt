/*
 * Submits a new category from three shared states when invoked, but only if the name has
 * non-whitespace text.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

class CategoriesSheetCreateAction(private val onCreate: (String, String, String) -> Unit, private val newName: MutableState<String>, private val newColor: MutableState<String>, private val newIcon: MutableState<String>) : () -> Unit {
    override fun invoke() {
        if (newName.value.isNotBlank()) {
            onCreate(
                newName.value,
                newColor.value,
                newIcon.value
            )
            // Only the name is cleared after creating, so the color and icon picks carry over to
            // the next entry.
            newName.value = ""
        }
    }
}
