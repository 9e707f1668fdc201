/*
 * Adapts the view model's toggleChecked to a callback given the item and its new checked value.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ItemDto

internal class ToggleCheckedItemFunction(private val vm: AppViewModel) : (ItemDto, Boolean) -> Unit {

    override fun invoke(item: ItemDto, checked: Boolean) {
        vm.toggleChecked(item, checked)
    }
}
