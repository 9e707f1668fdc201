/*
 * Passes the token straight to repo.me and returns the resulting MeResp unchanged to the caller.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.MeResp

internal suspend fun AppViewModel.fetchRestoreMe(token: String): MeResp = repo.me(token)
