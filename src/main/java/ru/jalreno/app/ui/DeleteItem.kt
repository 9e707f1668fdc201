/*
 * Deletes one item from a list through the repository, returning its response.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

suspend fun AppViewModel.deleteItem(
  token: String,
  listId: Int,
  itemId: Int,
): SuccessResp {
  return repo.deleteItem(token, listId, itemId)
}
