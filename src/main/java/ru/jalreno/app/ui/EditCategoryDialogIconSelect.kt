/*
 * Click action that stores its bound icon string as the selected icon.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

class EditCategoryDialogIconSelect(private val i: String, private val icon: MutableState<String>) : () -> Unit {
    override fun invoke() {
        icon.value = i
    }
}
