/*
 * Returns a suspend lambda that unchecks one item through repo.setChecked, passing false.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ItemDto
import ru.jalreno.app.data.model.SuccessResp

internal fun AppViewModel.clearCheckedItemRequest(listId: Int, item: ItemDto): suspend String.() -> SuccessResp = {
    repo.setChecked(this, listId, item.id, false)
}
