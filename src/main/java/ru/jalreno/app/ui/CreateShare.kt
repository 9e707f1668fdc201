/*
 * Shares a list with an email address, trimmed of surrounding whitespace, through the repository.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

suspend fun AppViewModel.createShare(
  token: String,
  listId: Int,
  email: String,
  role: String,
): SuccessResp {
  val normalizedEmail = email.trim()

  return repo.createShare(token, listId, normalizedEmail, role)
}
