/*
 * Deletes a category through the repository and returns its success response.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

suspend fun AppViewModel.deleteCategory(
  token: String,
  categoryId: Int,
): SuccessResp {
  return repo.deleteCategory(token, categoryId)
}
