/*
 * Click action that passes the bound category's id to the delete callback.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.CategoryDto

class CategoriesSheetDeleteAction(private val onDelete: (Int) -> Unit, private val c: CategoryDto) : () -> Unit {
    override fun invoke() {
        onDelete(c.id)
    }
}
