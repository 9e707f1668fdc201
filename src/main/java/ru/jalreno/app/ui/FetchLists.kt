/*
 * Asks the repository for the token's lists and returns just the lists field of the response.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ListDto

internal suspend fun AppViewModel.fetchLists(token: String): List<ListDto> =
    repo.lists(token).lists
