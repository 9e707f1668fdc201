/*
 * Asks the repository for one list's shares with the token and returns just the shares field.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ShareDto

internal suspend fun AppViewModel.fetchShares(listId: Int, token: String): List<ShareDto> =
    repo.shares(token, listId).shares
