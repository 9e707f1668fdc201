package ru.jalreno.app.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalreno.app.data.local.toEntity
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.repository.ShoppingRepository

class AppViewModel(
    private val repo: ShoppingRepository,
    private val db: AppDatabase,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())

    /**
     * Pulls lists and categories from the server into the local database and the UI state,
     * then refreshes the items of the selected list. Failures are silently ignored.
     */
    private suspend fun syncFromServer() {
        runCatching {
            val remoteLists = executeAuthorized { token -> repo.lists(token).lists }
            db.listDao().replaceAll(remoteLists.map(::toEntity))

            val remoteCategories = executeAuthorized { token -> repo.categories(token).categories }
            db.categoryDao().replaceAll(remoteCategories.map(::toEntity))
            // Reached only when both fetches succeed; if categories fail, the database already
            // holds the new lists while the state keeps the old ones.
            _state.value = _state.value.copy(lists = remoteLists, categories = remoteCategories)

            // syncItems catches its own failures, so an items error leaves the lists and
            // categories above in place.
            _state.value.selectedListId?.let { syncItems(it) }
        }
    }

    private suspend fun syncItems(listId: Int) {
        runCatching {
            val remoteItems = executeAuthorized { token -> repo.items(token, listId).items }
            // Only rows for listId are replaced.
            db.itemDao().replaceForList(listId, remoteItems.map { toEntity(it, listId) })
            _state.value = _state.value.copy(items = remoteItems)
        }
    }

}
