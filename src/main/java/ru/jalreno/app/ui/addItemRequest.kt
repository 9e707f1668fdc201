/*
 * Returns a suspend lambda that creates a list item through repo, passing its String receiver
 * first.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.IdResp

internal fun AppViewModel.addItemRequest(
    listId: Int,
    name: String,
    qty: Int,
    note: String
): suspend String.() -> IdResp = {
    repo.createItem(this, listId, name, qty, note)
}
