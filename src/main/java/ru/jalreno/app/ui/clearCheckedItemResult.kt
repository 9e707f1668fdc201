/*
 * Runs the uncheck request through executeAuthorized and turns any thrown exception into a failed
 * Result.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ItemDto
import ru.jalreno.app.data.model.SuccessResp

internal suspend fun AppViewModel.clearCheckedItemResult(
    listId: Int,
    item: ItemDto
): Result<SuccessResp> {
    return runCatching {
        executeAuthorized(clearCheckedItemRequest(listId, item))
    }
}
