/*
 * Returns a suspend lambda that archives the given list through repo.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.SuccessResp

internal fun AppViewModel.archiveListRequest(listId: Int): suspend String.() -> SuccessResp = {
    repo.archiveList(this, listId)
}
