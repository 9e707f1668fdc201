package ru.jalreno.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.local.toDto
import ru.jalreno.app.data.local.toEntity
import androidx.lifecycle.ViewModel

class AppViewModel(
    private val db: AppDatabase
) : ViewModel() {
    private var webSocket: WebSocket? = null
    private var wsListId: Int? = null
    private val _state = MutableStateFlow(UiState())

    fun deleteList(listId: Int) {
        // A null result means offline, so the call returns before any request or state change.
        if (requireOnline("Удаление списка требует подключения к интернету") == null) return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized {
                    Api.service.deleteList(it, listId)
                }
            }.onSuccess {
                if (_state.value.selectedListId == listId) {
                    // Only the open list needs its socket closed and its screen cleared; deleting
                    // any other list just refreshes the overview. Code 1000 is a normal WebSocket
                    // closure.
                    webSocket?.close(1000, null)
                    // wsListId is reset along with the socket, so no list is recorded as connected
                    // after the close.
                    wsListId = null
                    _state.value = _state.value.copy(
                        selectedListId = null,
                        items = emptyList(),
                        realtimeState = "Offline"
                    )
                }
                loadLists()
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

    fun archiveList(listId: Int) {
        if (requireOnline("Архивирование требует подключения к интернету") == null) return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized {
                    Api.service.archiveList(it, listId)
                }
            }.onSuccess {
                if (_state.value.selectedListId == listId) {
                    webSocket?.close(1000, null)
                    wsListId = null
                    _state.value = _state.value.copy(
                        selectedListId = null,
                        items = emptyList(),
                        statusMessage = "Список отправлен в архив",
                        realtimeState = "Offline"
                    )
                }
                loadLists()
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

    fun unarchiveList(listId: Int) {
        if (requireOnline("Восстановление из архива требует подключения к интернету") == null) return

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                executeAuthorized {
                    Api.service.unarchiveList(it, listId)
                }
            }.onSuccess {
                loadLists()
                _state.value = _state.value.copy(statusMessage = "Список восстановлен из архива")
            }.onFailure {
                _state.value = _state.value.copy(error = mapError(it))
            }
        }
    }

    fun selectList(listId: Int) {
        // Clears any previous error so it does not carry over to the newly selected list.
        _state.value = _state.value.copy(selectedListId = listId, error = null)
        loadItems()
        loadShares()
        // The realtime connection takes the bare token without the "Bearer " prefix. With no auth,
        // the list still loads but without live updates.
        auth()?.let { connectRealtime(it.removePrefix("Bearer "), listId) }
    }

    fun loadItems() {
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Show cached items first, then refresh from the server when online
            val dao = db.itemDao()
            val cached = dao.getByList(listId).map { it.toDto() }
            _state.value = _state.value.copy(items = cached)
            if (!_state.value.isOnline) return@launch

            runCatching {
                executeAuthorized {
                    Api.service.getItems(it, listId)
                }
            }.onSuccess { serverItems ->
                dao.replaceForList(listId, serverItems.map { it.toEntity(listId) })
                _state.value = _state.value.copy(items = serverItems)
            }.onFailure {
                // An error is shown only when no cached items were displayed; otherwise the cached
                // list stays on screen and the failure is not reported.
                if (cached.isEmpty()) {
                    _state.value = _state.value.copy(error = mapError(it))
                }
            }
        }
    }

}
