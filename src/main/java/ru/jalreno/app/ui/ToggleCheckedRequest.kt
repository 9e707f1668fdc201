/*
 * Sends the new checked value for one item to the repository, which identifies it by list id and
 * item.id.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ItemDto
import ru.jalreno.app.data.model.SuccessResp

internal suspend fun AppViewModel.toggleCheckedRequest(
    listId: Int,
    item: ItemDto,
    value: Boolean,
    token: String,
): SuccessResp = repo.setChecked(token, listId, item.id, value)
