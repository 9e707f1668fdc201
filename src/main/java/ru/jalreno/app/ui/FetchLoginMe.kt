/*
 * Passes the token straight to repo.me and returns its MeResp without any processing.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.MeResp

internal suspend fun AppViewModel.fetchLoginMe(token: String): MeResp = repo.me(token)
