package ru.jalreno.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.model.CategoryDto

class AppViewModel(application: Application) : ViewModel() {
    private val db = AppDatabase.getDatabase(application)
    private val _state = MutableStateFlow(UiState())

    fun deleteItem(itemId: Int) {
        // Captured before launching, so a later list switch does not retarget this delete. Without
        // a selected list nothing is removed.
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            db.itemDao().deleteById(itemId)
            // Room and the UI state drop the item first, whether the server call later succeeds or
            // not.
            _state.value = _state.value.copy(items = _state.value.items.filter { it.id != itemId })
            
            if (itemId < 0) {
                // Negative id: drop the item's queued ops instead of calling the server
                db.pendingOpDao().deleteByItemId(itemId)
                return@launch
            }
            
            // Offline deletes are queued with an empty JSON payload, since the id alone identifies
            // the item.
            if (!_state.value.isOnline) {
                enqueuePendingOp(type = "DELETE_ITEM", listId = listId, itemId = itemId, payload = "{}")
                return@launch
            }
            
            runCatching {
                executeAuthorized { t -> apiFor(t).deleteItem(listId, itemId).requireData() }
            }.onFailure { e ->
                _state.value = _state.value.copy(error = mapError(e))
            }
        }
    }

    fun clearCheckedItems() {
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // A snapshot taken before the optimistic update, so each queued op and server call
            // covers exactly the items that were checked.
            val checkedItems = _state.value.items.filter { it.checked == 1 }
            if (checkedItems.isEmpty()) return@launch

            // Optimistic update in Room and State
            checkedItems.forEach { item ->
                db.itemDao().setChecked(item.id, 0)
            }
            _state.value = _state.value.copy(
                items = _state.value.items.map { it.copy(checked = 0) }
            )

            if (!_state.value.isOnline) {
                // Offline mode - enqueue each toggle as uncheck
                checkedItems.forEach { item ->
                    enqueuePendingOp(
                        type = "TOGGLE_ITEM",
                        listId = listId,
                        itemId = item.id,
                        payload = org.json.JSONObject().put("checked", false).toString()
                    )
                }
                return@launch
            }

            // Calls run in parallel. Each is wrapped in runCatching, so one failure neither
            // cancels the others nor reaches the error state.
            coroutineScope {
                checkedItems.map { item ->
                    async {
                        runCatching {
                            executeAuthorized { t -> apiFor(t).toggleItem(listId, item.id).requireData() }
                        }
                    }
                }.awaitAll()
            }
            // Reloads after all calls finish, so items whose server call failed come back as the
            // server has them.
            loadLists()
        }
    }

    fun createCategory(name: String, color: String?, icon: String?) {
        // Category changes are never queued; when requireOnline gives null, nothing runs.
        requireOnline("Создание категории требует подключения к интернету") ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { t -> apiFor(t).createCategory(CategoryDto(name = name, color = color, icon = icon)).requireData() }
            }
                .onSuccess {
                    // Nothing is changed locally before success, so both are reloaded from the
                    // server.
                    loadCategories()
                    loadLists()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = mapError(e))
                }
        }
    }

    fun updateCategory(categoryId: Int, name: String, color: String?, icon: String?) {
        requireOnline("Редактирование категории требует подключения к интернету") ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { t -> apiFor(t).updateCategory(categoryId, CategoryDto(id = categoryId, name = name, color = color, icon = icon)).requireData() }
            }
                .onSuccess {
                    loadCategories()
                    loadLists()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = mapError(e))
                }
        }
    }

}
