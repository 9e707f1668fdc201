/*
 * Returns a suspend lambda that creates a category through repo, trimming the name first.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.IdResp

internal fun AppViewModel.createCategoryRequest(
    name: String,
    color: String,
    icon: String
): suspend String.() -> IdResp = {
    repo.createCategory(this, name.trim(), color, icon)
}
