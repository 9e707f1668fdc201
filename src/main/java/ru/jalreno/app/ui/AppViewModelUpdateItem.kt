/*
 * Captures an item edit and replays it against the repository once a session token is supplied.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

internal class AppViewModelUpdateItem(
    private val model: AppViewModel,
    private val listId: Int,
    private val itemId: Int,
    private val name: String,
    private val qty: Int,
    private val note: String,
) {
    /**
     * The name is passed untrimmed.
     */
    suspend operator fun invoke(token: String): SuccessResp =
        model.repo.updateItem(token, listId, itemId, name, qty, note)
}
