/*
 * Returns a scope lambda that unchecks every item concurrently, one async task each; failures stay
 * in their Results, so one failure does not cancel the rest.
 */
package ru.jalreno.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import ru.jalreno.app.data.model.ItemDto
import ru.jalreno.app.data.model.SuccessResp

internal fun AppViewModel.clearCheckedItemsAll(checkedItems: List<ItemDto>, listId: Int): suspend CoroutineScope.() -> List<Result<SuccessResp>> = {
    checkedItems.map { checked ->
        async {
            clearCheckedItemResult(listId, checked)
        }
    }.awaitAll()
}
