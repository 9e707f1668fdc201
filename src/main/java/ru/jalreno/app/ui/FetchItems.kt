/*
 * Asks the repository for one list's items with the token and returns just its items field.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ItemDto

internal suspend fun AppViewModel.fetchItems(listId: Int, token: String): List<ItemDto> =
    repo.items(token, listId).items
