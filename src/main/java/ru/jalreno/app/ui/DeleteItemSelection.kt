/*
 * Marks an item for deletion by writing it into shared state; each call replaces the previous
 * choice.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState
import ru.jalreno.app.data.model.ItemDto

internal class DeleteItemSelection(private val itemToDelete: MutableState<ItemDto?>) : (ItemDto) -> Unit {

    override fun invoke(item: ItemDto) {
        itemToDelete.value = item
    }
}
