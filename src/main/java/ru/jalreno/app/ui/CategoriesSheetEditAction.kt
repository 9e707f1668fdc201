/*
 * Click action that picks its bound category for editing by writing it into the shared state.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState
import ru.jalreno.app.data.model.CategoryDto

class CategoriesSheetEditAction(private val c: CategoryDto, private val categoryToEdit: MutableState<CategoryDto?>) : () -> Unit {
    override fun invoke() {
        categoryToEdit.value = c
    }
}
