/*
 * Marks an item for editing by writing it into shared state; each call replaces the previous
 * choice.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState
import ru.jalreno.app.data.model.ItemDto

internal class EditItemSelection(private val itemToEdit: MutableState<ItemDto?>) : (ItemDto) -> Unit {

    override fun invoke(item: ItemDto) {
        itemToEdit.value = item
    }
}
