/*
 * Removes one share from a list through the repository, returning its response.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

suspend fun AppViewModel.deleteShare(
  token: String,
  listId: Int,
  shareId: Int,
): SuccessResp {
  return repo.deleteShare(token, listId, shareId)
}
