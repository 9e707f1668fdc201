package ru.jalreno.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.jalreno.app.data.local.db.AppDatabase
import ru.jalreno.app.data.local.entity.ItemEntity
import ru.jalreno.app.data.model.IdResp
import ru.jalreno.app.data.model.ItemDto
import ru.jalreno.app.data.model.SuccessResp
import kotlinx.coroutines.flow.MutableStateFlow

// Item actions save each change locally and send it to the server when online;
// when offline the change is queued as a pending operation instead.
class AppViewModel(private val db: AppDatabase) : ViewModel() {
    private val _state = MutableStateFlow(UiState())

    fun addItem(name: String, qty: Int, note: String?) {
        // With no selected list, the action is ignored before anything is saved or sent.
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            if (!_state.value.isOnline) {
                // Temporary negative id until the server assigns a real one
                val localId = -(System.currentTimeMillis() % 1_000_000).toInt() - 1
                // localId falls in -1..-1_000_000, so a millisecond remainder of 123456 gives
                // -123457. The same id is used for the row, the UI list and the queued op.
                db.itemDao().insert(
                    ItemEntity(
                        id = localId,
                        listId = listId,
                        name = name,
                        quantity = qty,
                        note = note,
                        isChecked = 0
                    )
                )
                _state.value = _state.value.copy(
                    items = _state.value.items + ItemDto(id = localId, name = name, quantity = qty, note = note, isChecked = 0)
                )
                // A null note is queued as an empty string rather than left out.
                enqueuePendingOp(
                    type = "CREATE_ITEM",
                    listId = listId,
                    itemId = localId,
                    payload = JSONObject()
                        .put("name", name)
                        .put("quantity", qty)
                        .put("note", note ?: "")
                        .toString()
                )
                return@launch
            }
            runCatching {
                executeAuthorized<IdResp> { token -> repository.addItemRequest(token, listId, name, qty, note) }
            }.onSuccess {
                // Online adds write no local row, so reloading brings in the new item with its
                // server-assigned id.
                loadItems()
            }.onFailure { e ->
                _state.value = _state.value.copy(error = mapError(e))
            }
        }
    }

    fun updateItem(itemId: Int, name: String, qty: Int, note: String?) {
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // If no local row exists, only the UI list is changed.
            db.itemDao().getById(itemId)?.let { db.itemDao().insert(it.copy(name = name, quantity = qty, note = note)) }
            _state.value = _state.value.copy(
                items = _state.value.items.map { if (it.id == itemId) it.copy(name = name, quantity = qty, note = note) else it }
            )
            // Items with a local (negative) id are not known to the server yet
            if (itemId < 0) return@launch
            if (!_state.value.isOnline) {
                enqueuePendingOp(
                    type = "UPDATE_ITEM",
                    listId = listId,
                    itemId = itemId,
                    payload = JSONObject()
                        .put("name", name)
                        .put("quantity", qty)
                        .put("note", note ?: "")
                        .toString()
                )
                return@launch
            }
            // On failure the local edit is kept and only the error is reported.
            try {
                executeAuthorized<SuccessResp> { token -> repository.updateItemRequest(token, listId, itemId, name, qty, note) }
            } catch (e: Throwable) {
                _state.value = _state.value.copy(error = mapError(e))
            }
        }
    }

    fun toggleChecked(item: ItemDto, value: Boolean) {
        val listId = _state.value.selectedListId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            db.itemDao().setChecked(item.id, if (value) 1 else 0)
            _state.value = _state.value.copy(items = _state.value.items.map { if (it.id == item.id) it.copy(isChecked = if (value) 1 else 0) else it })
            if (!_state.value.isOnline) {
                enqueuePendingOp(
                    type = "TOGGLE_ITEM",
                    listId = listId,
                    itemId = item.id,
                    payload = JSONObject().put("checked", value).toString()
                )
                return@launch
            }
            // A failed toggle leaves the local check state as set and reports no error.
            runCatching {
                executeAuthorized<SuccessResp> { token -> repository.toggleRequest(token, listId, item, value) }
            }.onSuccess {
                loadLists()
            }
        }
    }
}
