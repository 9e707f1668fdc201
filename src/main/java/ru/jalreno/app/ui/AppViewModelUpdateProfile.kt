/*
 * Captures a name and password change and submits it through the repository once a token is
 * supplied.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

internal class AppViewModelUpdateProfile(
    private val model: AppViewModel,
    private val name: String,
    private val currentPassword: String,
    private val newPassword: String,
) {
    suspend operator fun invoke(token: String): SuccessResp =
        model.repo.updateProfile(token, name, currentPassword, newPassword)
}
