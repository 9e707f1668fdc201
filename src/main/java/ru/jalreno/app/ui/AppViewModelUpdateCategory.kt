package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

/**
 * Updates a category through the repository with the given token; the name is sent trimmed.
 */
internal class AppViewModelUpdateCategory(
    private val model: AppViewModel,
    private val categoryId: Int,
    private val name: String,
    private val color: String,
    private val icon: String,
) {
    /**
     * Only the name is trimmed; color and icon reach the repository exactly as given.
     */
    suspend operator fun invoke(token: String): SuccessResp =
        model.repo.updateCategory(token, categoryId, name.trim(), color, icon)
}
