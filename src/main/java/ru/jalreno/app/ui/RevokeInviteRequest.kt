package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

/**
 * Passes the SuccessResp through; repo takes the token before listId.
 */
private suspend fun AppViewModel.revokeInviteRequest(listId: Int, token: String): SuccessResp =
    repo.revokeInvite(token, listId)
