/*
 * Joins a list with an invite token, passing the repository's response through.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.JoinResp

suspend fun AppViewModel.joinByInvite(
  token: String,
  inviteToken: String,
): JoinResp {
  return repo.joinByInvite(token, inviteToken)
}
