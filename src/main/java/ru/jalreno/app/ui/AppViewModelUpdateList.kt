/*
 * Captures a list edit and sends it to repo.updateList once given a token.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

internal class AppViewModelUpdateList(
    private val model: AppViewModel,
    private val listId: Int,
    private val title: String,
    private val description: String,
    private val categoryId: Int?,
) {
    /**
     * A null categoryId is forwarded as is.
     */
    suspend operator fun invoke(token: String): SuccessResp =
        model.repo.updateList(token, listId, title, description, categoryId)
}
