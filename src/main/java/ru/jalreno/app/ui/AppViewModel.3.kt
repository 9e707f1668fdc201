package ru.jalreno.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.jalreno.app.data.local.toDto
import ru.jalreno.app.data.local.toEntity
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.model.CreateListRequest
import ru.jalreno.app.data.model.TodoListUpdateDto
import ru.jalreno.app.data.remote.ApiClient

/**
 * Each load shows database rows first, then overwrites them with server data when online.
 */
class AppViewModel(app: Application) : ViewModel() {
    private val db = AppDatabase.getInstance(app)
    private val _state = MutableStateFlow(UiState())
    fun loadLists() {
        viewModelScope.launch(Dispatchers.IO) {
            val local = db.listDao().getAll().map { it.toDto() }
            // A selection that no longer matches any cached list is cleared, so the UI never
            // points at a missing list.
            _state.value = _state.value.let { s -> s.copy(lists = local, selectedListId = s.selectedListId?.takeIf { id -> local.any { it.id == id } }) }
            // Offline, only the cached lists are shown. If the request fails, the cache stays as
            // it is and no error is set.
            if (!_state.value.isOnline) return@launch
            runCatching {
                executeAuthorized { token -> ApiClient.api.getLists("Bearer $token") }
            }.onSuccess { remote ->
                db.listDao().replaceAll(remote.map { it.toEntity() })
                _state.value = _state.value.let { s ->
                    s.copy(
                        lists = remote,
                        selectedListId = s.selectedListId?.takeIf { id -> remote.any { it.id == id } }
                    )
                }
                // Items are synced only for a selection that survived the remote list.
                _state.value.selectedListId?.let { syncItems(it) }
            }
        }
    }

    fun loadCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            val local = db.categoryDao().getAll().map { it.toDto() }
            _state.value = _state.value.copy(categories = local)
            if (!_state.value.isOnline) return@launch
            runCatching {
                executeAuthorized { token -> ApiClient.api.getCategories("Bearer $token") }
            }.onSuccess { remote ->
                db.categoryDao().replaceAll(remote.map { it.toEntity() })
                _state.value = _state.value.copy(categories = remote)
            }
        }
    }

    fun createList(title: String, description: String?, categoryId: Int?) {
        // A null result stops here, before any coroutine or request starts.
        requireOnline("Создание списка требует подключения к интернету") ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { token ->
                    ApiClient.api.createList(
                        "Bearer $token",
                        CreateListRequest(title, description, categoryId)
                    )
                }
            }.onSuccess {
                // loadLists starts its own coroutine, so the message below is set before the
                // refreshed lists arrive.
                loadLists()
                _state.value = _state.value.copy(message = "Список создан")
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

    fun updateList(listId: Int, title: String, description: String?, categoryId: Int?) {
        requireOnline("Редактирование списка требует подключения к интернету") ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized { token ->
                    ApiClient.api.updateList(
                        "Bearer $token",
                        listId,
                        TodoListUpdateDto(title, description, categoryId)
                    )
                }
            }.onSuccess {
                loadLists()
                _state.value = _state.value.copy(message = "Список обновлён")
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

}
