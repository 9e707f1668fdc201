/*
 * Calls the repository's unarchiveList for the given list with the token and returns its
 * SuccessResp.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

internal suspend fun AppViewModel.unarchiveListRequest(listId: Int, token: String): SuccessResp =
    repo.unarchiveList(token, listId)
