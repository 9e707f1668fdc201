/*
 * Deletes a whole list through the repository and returns its success response.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

suspend fun AppViewModel.deleteList(
  token: String,
  listId: Int,
): SuccessResp {
  return repo.deleteList(token, listId)
}
