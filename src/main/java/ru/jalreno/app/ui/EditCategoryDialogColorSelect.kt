/*
 * Click action that stores its bound color string as the selected color.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

class EditCategoryDialogColorSelect(private val c: String, private val color: MutableState<String>) : () -> Unit {
    override fun invoke() {
        color.value = c
    }
}
