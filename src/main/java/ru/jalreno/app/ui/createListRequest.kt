/*
 * Returns a suspend lambda that creates a list through repo; categoryId may be null.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.IdResp

internal fun AppViewModel.createListRequest(
    title: String,
    description: String,
    categoryId: Int?
): suspend String.() -> IdResp = {
    repo.createList(this, title, description, categoryId)
}
