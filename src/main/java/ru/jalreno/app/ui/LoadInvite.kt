/*
 * Fetches a list's invite; returns null when the response carries none.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.InviteDto

suspend fun AppViewModel.loadInvite(
  token: String,
  listId: Int,
): InviteDto? {
  return repo.getInvite(token, listId).invite
}
