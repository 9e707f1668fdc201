/*
 * Calls the repository's revokeInvite for the given list with the token and returns its
 * SuccessResp.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

internal suspend fun AppViewModel.revokeInviteRequest(listId: Int, token: String): SuccessResp =
    repo.revokeInvite(token, listId)
